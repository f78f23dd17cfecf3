/*
 * Wraps call-control endpoints as suspend functions. Each one builds a JSON body with an inherited
 * builder and posts it to a fixed path, except hangupAll, which sends a bare GET. Nothing is
 * returned, and the class adds no state of its own.
 */
package com.zalmezo.conf.kt.request

import com.google.gson.JsonObject

/**
 * CallApi kt version.
 */
class Call : com.zalmezo.conf.request.Call() {
    suspend fun dial(url: String, rate: Int, audioOption: String, videoOption: String) {
        val body: JsonObject = buildDialBody(url, rate, audioOption, videoOption)
        post("/api/v1/call/dial/", null, body)
    }

    /**
     * answer, reject and hangup build the same call-id body and differ only in the path they post
     * to.
     */
    suspend fun answer(callId: String) {
        val body: JsonObject = buildCallIdBody(callId)
        post("/api/v1/call/answer/", null, body)
    }

    suspend fun reject(callId: String) {
        val body: JsonObject = buildCallIdBody(callId)
        post("/api/v1/call/reject/", null, body)
    }

    suspend fun hangup(callId: String) {
        val body: JsonObject = buildCallIdBody(callId)
        post("/api/v1/call/hangup/", null, body)
    }

    suspend fun hangupAll() {
        get("/api/v1/call/hangupall/", null)
    }

    suspend fun sendDtmf(key: String) {
        val body: JsonObject = buildDtmfBody(key)
        post("/api/v1/call/senddtmf/", null, body)
    }
}
