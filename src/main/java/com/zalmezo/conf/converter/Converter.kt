package com.zalmezo.conf.converter

import com.google.gson.JsonObject
import com.zalmezo.conf.request.base.SuspendRequest

/**
 * A converter that SuspendRequest can run as well: it sends the request and converts the root of
 * the answer. Subclasses only write convert.
 */
abstract class Converter<T> : com.zalmezo.utility.converter.Converter<T> {

    suspend fun requestConverted(request: SuspendRequest, path: String, params: Map<String, Any>?): T {
        return convert(request.request("GET", path, params, null))
    }

    suspend fun postConverted(request: SuspendRequest, path: String, params: Map<String, Any>?, body: String?): T {
        return convert(request.request("POST", path, params, body))
    }

    suspend fun postConverted(request: SuspendRequest, path: String, params: Map<String, Any>?, body: JsonObject?): T {
        return postConverted(request, path, params, body?.toString())
    }
}
