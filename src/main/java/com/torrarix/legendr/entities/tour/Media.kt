/*
 * Media entry whose equality is keyed on id and lang, with a blank filename and a zero
 * destination_id read as null.
 */
package com.torrarix.legendr.entities.tour

class Media {

    var id: Int = 0
    var lang: String = ""
    var filename: String? = null
        get() { return if (field.isNullOrEmpty()) { null } else field }
    var destination_id: Int? = null
        get() { return if (field == null || field == 0) {null} else field }

    /**
     * Uses id only; objects that are equal under equals share an id, so the hash contract holds.
     */
    override fun hashCode(): Int {
        return this.id
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Media) {
            return false
        }
        if (other !== this) {
            if (id != other.id || lang != other.lang) {
                return false
            }
        }
        return true
    }

}
