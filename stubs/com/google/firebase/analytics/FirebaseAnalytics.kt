// Stand-in for Firebase Analytics (an analytics service, not rebuilt): writes each event to the
// log instead of sending it.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        val text = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i("FirebaseAnalytics", "event $name {$text}")
    }

    object Event {
        const val LOGIN = "login"
        const val SEARCH = "search"
        const val SELECT_ITEM = "select_item"
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_LIST_NAME = "item_list_name"
        const val ITEM_NAME = "item_name"
        const val METHOD = "method"
        const val SEARCH_TERM = "search_term"
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
