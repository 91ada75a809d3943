/*
 * Holds one destination's record: five per-language names, up to three CDN base paths and display
 * flags. The name getter picks a name from the device language, and cdnList gathers the CDN paths,
 * where blank values read as null except cdn_1, which falls back to a path built through
 * BackOffice.url.
 */
package com.torrarix.legendr.entities.tour

import com.torrarix.legendr.network.BackOffice
import java.util.Locale

class Destination {

    var id: Int? = null

    var location_id: Int? = null

    var name_FR: String? = null
    var name_EN: String? = null
    var name_DE: String? = null
    var name_NL: String? = null
    var name_ES: String? = null

    // Empty or missing: default CDN path for this destination
    var cdn_1: String? = null
    get() { return if (field.isNullOrEmpty()) { BackOffice.url("https://cdn0.guide-media.example/data/$id/") } else field }
    var cdn_2: String? = null
    get() { return if (field.isNullOrEmpty()) { null } else field }
    var cdn_3: String? = null
    get() { return if (field.isNullOrEmpty()) { null } else field }

    var cover: String? = null

    var show: Int? = null
    get() { return field ?: 0 }

    // Name in the device language, else English, else French
    val name: String?
        get() {
            val locale = Locale.getDefault().language
            // Branches are checked in order; on a French device with name_FR null, the else branch
            // runs, so with name_EN "Paris" it returns "Paris".
            return when {
                locale.startsWith("fr") && name_FR != null  -> name_FR
                locale.startsWith("en") && name_EN != null  -> name_EN
                locale.startsWith("de") && name_DE != null  -> name_DE
                locale.startsWith("nl") && name_NL != null  -> name_NL
                locale.startsWith("es") && name_ES != null  -> name_ES
                else                                        -> name_EN ?: name_FR
            }
        }

    /**
     * Always three slots in cdn order; slots 2 and 3 are null when their value is blank.
     */
    val cdnList: Array<String?>
        get() {
            return arrayOf(cdn_1, cdn_2, cdn_3)
        }

    /**
     * Int.MAX_VALUE until set, so an unset destination compares greater than any measured one.
     */
    var proximity: Int = Int.MAX_VALUE

}
