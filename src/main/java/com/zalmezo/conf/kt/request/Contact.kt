/*
 * Manages simple-book contacts through five endpoint paths kept as constants. get turns the
 * response into ContactData objects with DataListConverter. add and edit serialize a ContactData
 * to a JSON string with the shared RequestGroup gson. remove posts an oid map, and clear sends a
 * bare GET.
 */
package com.zalmezo.conf.kt.request

import com.google.gson.JsonObject
import com.zalmezo.conf.converter.DataListConverter
import com.zalmezo.conf.data.ContactData
import com.zalmezo.conf.request.base.RequestGroup

class Contact : com.zalmezo.conf.request.Contact() {

    companion object {
        const val GET = "/api/v1/simplebook/contacts/get/"
        const val ADD = "/api/v1/simplebook/contact/add/"
        const val EDIT = "/api/v1/simplebook/contact/update/"
        const val REMOVE = "/api/v1/simplebook/contact/remove/"
        const val CLEAR = "/api/v1/simplebook/contact/clear/"
    }

    suspend fun get(): List<ContactData> {
        val converter = DataListConverter(ContactData::class.java)
        return get(GET, null, converter)
    }

    suspend fun add(name: String, url: String, bandwidth: Int, tags: Array<String>) {
        // The new ContactData is built from the four fields only, with no id.
        val data: String = RequestGroup.gson.toJson(ContactData(name, url, bandwidth, tags))
        post(ADD, null, data)
    }

    suspend fun edit(contactData: ContactData) {
        // An update needs the id to name the contact. Without one, the method logs a warning and
        // returns before any request, so the caller sees no error.
        if (contactData.id == null) {
            log.w("edit, no id in contact.")
            return
        }
        val data: String = RequestGroup.gson.toJson(contactData)
        post(EDIT, null, data)
    }

    suspend fun remove(id: String) {
        // The id is sent under the key oid.
        val body: JsonObject = buildMap("oid", id)
        post(REMOVE, null, body)
    }

    suspend fun clear() {
        log.w("Clearing all contacts.")
        get(CLEAR, null)
    }
}
