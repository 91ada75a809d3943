/*
 * Describes a location: coordinates kept as strings, a code, ';'-separated mode tags, an address
 * and beacon settings, with getters that turn missing or blank values into null, 0 or "".
 */
package com.torrarix.legendr.entities.tour

class Location {

    var id: Int? = null
    var destination_id: Int? = null
        get() { return field ?: 0 }

    var latitude: String?   = null
        get() { return if (field.isNullOrEmpty()) null else field }
    var longitude: String?  = null
        get() { return if (field.isNullOrEmpty()) null else field }

    var installation_date: String? = null

    var code: String?       = null
        get() { return field ?: "" }
    /**
     * Read as "" when unset, so the !! in modeTags never throws; an empty mode yields a single
     * empty tag.
     */
    var mode: String?       = null
        get() { return field ?: "" }

    // Mode tags are separated by ';'
    val modeTags: List<String>
        get() { return listOf(*mode!!.split(";").toTypedArray()) }

    var details: String?    = null
    var address: String?    = null
        get() { return if (field.isNullOrEmpty()) null else field }

    var beacon_uuid: String? = null
        get() { return if (field.isNullOrEmpty()) null else field }
    var range: Int?         = null
        get() { return field ?: 0 }

}
