/*
 * Client for the contact endpoints. Each method sends one request through the inherited
 * RequestGroup helpers and passes the outcome to the caller's callback, wrapped by a builder keyed
 * to the same path. Listing and searching use the same GET path but differ in HTTP method.
 */
package com.zalmezo.conf.request

import com.google.gson.JsonObject
import com.zalmezo.conf.data.ContactData
import com.zalmezo.conf.request.base.RequestGroup
import com.zalmezo.utility.request.Request

open class Contact : RequestGroup() {
    fun get(callback: Request.Req.Callback<List<ContactData>>) {
        get(GET, null, buildCallbackForDataList(GET, ContactData::class.java, callback))
    }

    /**
     * Searching posts a JSON body such as {"searchText":"ann"} to the same path that the plain get
     * calls with an HTTP GET.
     */
    fun get(searchText: String, callback: Request.Req.Callback<List<ContactData>>) {
        val body = JsonObject()
        body.addProperty("searchText", searchText)
        post(GET, null, body.toString(), buildCallbackForDataList(GET, ContactData::class.java, callback))
    }

    fun add(name: String, url: String, bandwidth: Int, tags: Array<String>, callback: Request.Req.CallbackNoData) {
        // The separate fields are packed into a ContactData so that gson can serialize them as one
        // request body.
        val model = ContactData(name, url, bandwidth, tags)
        post(ADD, null, gson.toJson(model),
            buildCallbackForNoData(ADD, callback))
    }

    fun edit(contactData: ContactData, callback: Request.Req.CallbackNoData) {
        // The given ContactData is serialized whole by gson as the request body.
        post(EDIT, null, gson.toJson(contactData),
            buildCallbackForNoData(EDIT, callback))
    }

    fun remove(id: String, callback: Request.Req.CallbackNoData) {
        // The id is sent under the key "oid", not "id".
        post(REMOVE, null, buildMap("oid", id),
            buildCallbackForNoData(REMOVE, callback))
    }

    fun clear(callback: Request.Req.CallbackNoData) {
        // Logged as a warning because this call removes every contact in one request.
        log.w("Clearing all contacts.")
        get(CLEAR, null, buildCallbackForNoData(CLEAR, callback))
    }

    companion object {
        const val ADD = "/api/v1/simplebook/contact/add/"
        const val CLEAR = "/api/v1/simplebook/contact/clear/"
        const val EDIT = "/api/v1/simplebook/contact/update/"
        const val GET = "/api/v1/simplebook/contacts/get/"
        const val REMOVE = "/api/v1/simplebook/contact/remove/"
    }
}
