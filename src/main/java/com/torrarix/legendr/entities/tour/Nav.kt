/*
 * One step of a tour's navigation, linked to its neighbours through previous and next, with
 * per-language text and additional text fields. legacy_text and legacy_text_additionnal pick a
 * value from the device language, falling back to English and then French; the other getters map 0
 * or blank to null, or null to 0.
 */
package com.torrarix.legendr.entities.tour

import java.util.Locale

class Nav {

    var id: Int? = null
    var position: Int = 0
    var tour_id: Int? = null
    /**
     * Zero is treated the same as unset and read back as null.
     */
    var xp_id: Int? = null
        get() { return if (field == null || field == 0) { null } else field }
    var location_id: Int? = null
    var destination_id: Int? = null
    var previous: Int = 0
    var next: Int = 0
    var text: Int? = null
    var text_FR: String? = null
    var text_EN: String? = null
    var text_DE: String? = null
    var text_NL: String? = null
    var text_ES: String? = null
    var text_additionnal: Int? = null
    var text_additionnal_FR: String? = null
    var text_additionnal_EN: String? = null
    var text_additionnal_DE: String? = null
    var text_additionnal_NL: String? = null
    var text_additionnal_ES: String? = null
    var distance: Int? = null
        get() { return field ?: 0 }
    var cover: Int? = null

    var map: Int? = null
    var map_path: String? = null
    get() { return if (field.isNullOrEmpty()) null else field }

    // Text in the device language, else English, else French
    val legacy_text: String?
        get() {
            val locale = Locale.getDefault().language
            // Checked in order; on a Dutch device with text_NL null, the else branch returns
            // text_EN, or text_FR when English is missing.
            return when {
                locale.startsWith("fr") && text_FR != null  -> text_FR
                locale.startsWith("en") && text_EN != null  -> text_EN
                locale.startsWith("de") && text_DE != null  -> text_DE
                locale.startsWith("nl") && text_NL != null  -> text_NL
                locale.startsWith("es") && text_ES != null  -> text_ES
                else                                        -> text_EN ?: text_FR
            }
        }

    /**
     * Same selection as legacy_text, but it ends with "" instead of null, so it never returns
     * null; with only text_additionnal_FR set, a German device gets the French text.
     */
    val legacy_text_additionnal: String?
        get() {
            val locale = Locale.getDefault().language
            return when {
                locale.startsWith("fr") && text_additionnal_FR != null  -> text_additionnal_FR
                locale.startsWith("en") && text_additionnal_EN != null  -> text_additionnal_EN
                locale.startsWith("de") && text_additionnal_DE != null  -> text_additionnal_DE
                locale.startsWith("nl") && text_additionnal_NL != null  -> text_additionnal_NL
                locale.startsWith("es") && text_additionnal_ES != null  -> text_additionnal_ES
                else                                                    -> text_additionnal_EN ?: text_additionnal_FR ?: ""
            }
        }

    var lang: String = ""
    var properties: String = ""

}
