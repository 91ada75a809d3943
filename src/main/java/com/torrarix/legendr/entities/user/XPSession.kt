/*
 * Records a session for one xp item within a tour session and keeps extra state as a JSON object
 * string. Its getData has no default and returns null for absent keys.
 */
package com.torrarix.legendr.entities.user

import org.json.JSONObject

class XPSession {
    var id: Int? = null

    var xp_id: Int? = null

    var tour_id: Int? = null

    var tour_session_id: Int? = null

    var json_data: String? = null

    var sync_state = false

    /**
     * Every call parses and re-serialises the whole object, so n puts cost n parses.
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
}
