/*
 * Tour settings with numeric text ids, tags, policies and a price; most getters replace null with
 * "", 0 or 0.0, so callers read defaults rather than null.
 */
package com.torrarix.legendr.entities.tour

import java.math.RoundingMode
import java.text.DecimalFormat

class Tour {

    var id: Int? = null
    var tags: String? = null
        get() { return field ?: "" }
    var time: Int? = null
        get() { return field ?: 0 }
    var price: Double? = null
        get() { return field ?: 0.0 }

    var properties: String? = null
        get() { return field ?: "" }

    /**
     * The pattern 0.## with RoundingMode.DOWN truncates to at most two decimals and drops trailing
     * zeros: 12.999 gives "12.99€" and 10.0 gives "10€"; price never reads as null, so format
     * always gets a number.
     */
    val priceFormatted: String
        get() {
            val df = DecimalFormat("0.##")
            df.roundingMode = RoundingMode.DOWN
            return df.format(price) + "\u20ac"
        }

    var name: Int? = null
    var description: Int? = null
    var lang: String? = null
        get() { return field ?: "" }
    var nav_id: Int? = null

    var location_id: Int? = null
    var destination_id: Int? = null
    var mode: String? = null
        get() { return field ?: "" }
    /**
     * Starts as "" but has no getter, so an assigned null is returned as null.
     */
    var unlock_methods: String? = ""

    var show: Int? = null
    var show_controls: Int? = null
        get() { return field ?: 0 }
    var cover: Int? = null

    var local_cdn: String? = null
        get() { return if (field.isNullOrEmpty()) { null } else field }
    var help_phone: String? = null
        get() { return if (field.isNullOrEmpty()) { null } else field }
    var show_user_feedback: Int? = null

    var usage_policy: String? = null
        get() { return field ?: "" }
    var start_policy: String? = null
        get() { return field ?: "" }
}
