/*
 * Translated text for an id and lang; blank content reads as null.
 */
package com.torrarix.legendr.entities.tour

class Translation {

    var id: Int = 0
    var lang: String = ""
    var content: String? = null
    get() { return if (field.isNullOrEmpty()) { null } else field }

}
