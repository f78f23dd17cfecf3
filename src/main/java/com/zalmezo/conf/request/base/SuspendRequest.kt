/*
 * Turns the callback-based asynchronous HTTP client into suspending calls that return the parsed
 * JSON root or throw RequestException. request does the core work: it suspends until requestAsync
 * reports back, then checks the response's "code" through isSuccess. The get and post wrappers run
 * that on Dispatchers.IO. The converter overloads instead hand this instance to a Converter, which
 * makes the request and turns the result into T.
 */
package com.zalmezo.conf.request.base

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.zalmezo.conf.converter.Converter
import com.zalmezo.utility.request.HttpRequest
import com.zalmezo.utility.request.HttpResponse
import com.zalmezo.utility.request.RequestException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

open class SuspendRequest : Request() {
    suspend fun request(method: String, path: String, params: Map<String, Any>?, body: String?): JsonObject {
        // suspendCoroutine allows exactly one resume, so each branch below resumes once and then
        // ends.
        return suspendCoroutine { continuation ->
            httpRequest.requestAsync(method, host, port, path, params, body, object : HttpRequest.Callback {
                override fun onSuccess(response: HttpResponse?) {
                    if (response != null) {
                        try {
                            val root = JsonParser.parseString(response.body).asJsonObject
                            val code = root["code"].asInt
                            // A well-formed reply with a failing code still throws. The exception
                            // carries the message getErrMsg gives for that code, along with the
                            // raw response.
                            if (!isSuccess(code)) {
                                continuation.resumeWithException(RequestException("Fail to request, url: " + path, getErrMsg(code), response))
                                return
                            }
                            continuation.resume(root)
                        } catch (e: JsonSyntaxException) {
                            continuation.resumeWithException(
                                RequestException("Exception while parsing response, url: " + path, response))
                        }
                    } else
                        continuation.resumeWithException(RequestException("Empty response, url: " + path))
                }

                override fun onFail(e: RequestException) {
                    // The original exception is passed along with the path. There is no response
                    // in this case, so null is passed in its place.
                    continuation.resumeWithException(RequestException(e,
                        "Exception while requesting, url: " + path, null))
                }
            })
        }
    }

    suspend fun get(path: String, params: Map<String, Any>?): JsonObject {
        return withContext(Dispatchers.IO) {
            request("GET", path, params, null)
        }
    }

    suspend fun <T> get(path: String, params: Map<String, Any>?, converter: Converter<T>): T {
        return withContext(Dispatchers.IO) {
            converter.requestConverted(this@SuspendRequest, path, params)
        }
    }

    suspend fun post(path: String, params: Map<String, Any>?, body: String?): JsonObject {
        return withContext(Dispatchers.IO) {
            request("POST", path, params, body)
        }
    }

    /**
     * This overload sends the JsonObject in its string form, so a body {"a":1} goes out as that
     * text.
     */
    suspend fun post(path: String, params: Map<String, Any>?, body: JsonObject): JsonObject {
        return withContext(Dispatchers.IO) {
            request("POST", path, params, body.toString())
        }
    }

    suspend fun <T> post(path: String, params: Map<String, Any>?, body: String?, converter: Converter<T>): T {
        return withContext(Dispatchers.IO) {
            converter.postConverted(this@SuspendRequest, path, params, body)
        }
    }

    suspend fun <T> post(path: String, params: Map<String, Any>?, body: JsonObject?, converter: Converter<T>): T {
        return withContext(Dispatchers.IO) {
            converter.postConverted(this@SuspendRequest, path, params, body)
        }
    }
}
