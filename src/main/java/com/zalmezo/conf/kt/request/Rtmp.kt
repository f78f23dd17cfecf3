/*
 * Reads and writes recording preferences as lists of JSON objects, and starts or stops RTMP with
 * bare GETs.
 */
package com.zalmezo.conf.kt.request

import com.google.gson.JsonObject
import com.zalmezo.conf.converter.JsonObjectListConverter

class Rtmp : com.zalmezo.conf.request.Rtmp() {
    suspend fun getRecordConfig(): List<JsonObject> {
        val converter = JsonObjectListConverter()
        return get("/api/v1/preferences/record/get/0/", null, converter)
    }

    suspend fun setRecordConfig(config: List<JsonObject>): List<JsonObject> {
        val converter = JsonObjectListConverter()
        // Kotlin's List.toString joins each JsonObject's JSON text as [a, b], so the body is a
        // JSON array.
        return post("/api/v1/preferences/record/set/", null, config.toString(), converter)
    }

    suspend fun startRtmp() {
        get("/api/v1/rtmp/startrtmp/", null)
    }

    suspend fun stopRtmp() {
        get("/api/v1/rtmp/stoprtmp/", null)
    }
}
