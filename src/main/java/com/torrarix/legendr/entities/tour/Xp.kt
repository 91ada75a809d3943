/*
 * Holds one record's fields, with getters that tidy blanks: cover and title read 0 as null,
 * content reads empty as null, and lang never reads null.
 */
package com.torrarix.legendr.entities.tour

class Xp {
    var id: Int? = null
        set(value) {field = value}
    var cover : Int? = null
        get() = if (field != 0 && field != null) field else null
    var content : String? = null
        get() = if (!field.isNullOrEmpty()) field else null
    var title : Int? = null
        get() = if (field != 0 && field != null) field else null
    var lang : String? = null
        get() = if (!field.isNullOrEmpty()) field else ""
    var destination_id : Int? = null
}
