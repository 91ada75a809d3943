/*
 * Stores a user's id, a sync flag and free-form fields as a JSON object string; each accessor
 * parses json_data again, reading null as {}.
 */
package com.torrarix.legendr.entities.user

import org.json.JSONException
import org.json.JSONObject

class User {
    var id: Int? = null
    var json_data: String? = null
    var sync_state: Boolean = false
    /**
     * Declared for Java callers, since parsing malformed json_data throws JSONException.
     */
    @Throws(JSONException::class)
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
    /**
     * The stored type is kept, not converted: getData("age", 0) on {"age":"30"} returns the string
     * "30".
     */
    fun getData(key: String,defaultValue: Any): Any{
        val jsonObject = JSONObject(this.json_data ?: "{}")
        return if(jsonObject.has(key)) jsonObject.get(key)
        else defaultValue
    }
}
