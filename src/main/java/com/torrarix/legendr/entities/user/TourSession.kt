/*
 * Ties a session to a tour and an order and keeps its other state as JSON text in json_data. Each
 * getData call works on a fresh parse, so changing a returned nested object does not change the
 * stored string.
 */
package com.torrarix.legendr.entities.user

import org.json.JSONObject

class TourSession {
    var id: Int? = null

    var tour_id: Int? = null

    var order_id: Int? = null

    var json_data: String? = null
    var sync_state = false
    /**
     * With json_data null, putData("step", 2) leaves json_data as {"step":2}.
     */
    fun putData(key: String, value: Any){
        val jsonObject = JSONObject(this.json_data ?: "{}")
        jsonObject.put(key,value)
        this.json_data = jsonObject.toString()
    }
    fun getData(key: String): Any?{
        val jsonObject = JSONObject(this.json_data ?: "{}")
        return if(jsonObject.has(key)) jsonObject.get(key)
        else null
    }
    fun getData(key: String,defaultValue: Any): Any{
        val jsonObject = JSONObject(this.json_data ?: "{}")
        return if(jsonObject.has(key)) jsonObject.get(key)
        else defaultValue
    }
}
