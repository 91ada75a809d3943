/*
 * Keeps a device's id, a sync flag and free-form data as a JSON object string, which putData and
 * getData parse again on each call, reading null as {}.
 */
package com.torrarix.legendr.entities.user

import org.json.JSONObject

class DeviceInfo {
    var id: Int? = null
    var json_data: String? = null
    var sync_state = false
    /**
     * Replaces any earlier value under the same key and rewrites the whole string; malformed
     * json_data makes the JSONObject constructor throw.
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
