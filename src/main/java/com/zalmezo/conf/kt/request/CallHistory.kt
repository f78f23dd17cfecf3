/*
 * Fetches and removes call-history contacts. get, getByPattern and getAll all use one path: the
 * first two post a body from buildGetBody, and getAll sends a bare GET.
 */
package com.zalmezo.conf.kt.request

import com.google.gson.JsonObject

class CallHistory : com.zalmezo.conf.request.CallHistory() {
    /**
     * pattern defaults to null, so a call such as get(1, 20) posts paging values with a null
     * pattern.
     */
    suspend fun get(page: Int, pageSize: Int, pattern: String? = null) {
        val body: JsonObject = buildGetBody(page, pageSize, pattern)
        post("/api/v1/history/contacts/get/", null, body)
    }

    suspend fun getByPattern(pattern: String) {
        // -1 for page and page size: no paging
        val body: JsonObject = buildGetBody(-1, -1, pattern)
        post("/api/v1/history/contacts/get/", null, body)
    }

    suspend fun getAll() {
        get("/api/v1/history/contacts/get/", null)
    }

    suspend fun deleteById(id: String) {
        val body: JsonObject = buildDeleteBody(id)
        post("/api/v1/history/contact/remove/", null, body)
    }

    suspend fun deleteAll() {
        // Clearing drops the whole history, unlike deleteById, so it is logged.
        log.i("deleteAll")
        get("/api/v1/history/clear/", null)
    }
}
