/*
 * Links an order to a tour, a destination and a datetime string, with extra fields kept as JSON
 * text in json_data, which is parsed again on every access.
 */
package com.torrarix.legendr.entities.user

import org.json.JSONObject

class Orders {
    var id: Int? = null

    var tour_id: Int? = null

    var destination_id: Int? = null

    var datetime: String? = null

    var json_data: String? = null

    var sync_state = false

    fun putData(key: String, value: Any){
        val jsonObject = JSONObject(this.json_data ?: "{}")
        jsonObject.put(key,value)
        this.json_data = jsonObject.toString()
    }

    /**
     * Only absent keys yield defaultValue; a key stored as JSONObject.NULL still counts as present
     * and returns that NULL marker.
     */
    fun getData(key: String,defaultValue: Any): Any{
        val jsonObject = JSONObject(this.json_data ?: "{}")
        return if(jsonObject.has(key)) jsonObject.get(key)
        else defaultValue
    }
}
