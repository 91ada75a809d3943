/*
 * Parses badge definitions with Gson, then answers queries on them. It can look a badge up by
 * name, sum its last level's criteria progress or goal, build bulleted criteria text, pick an icon
 * drawable and check whether all criteria are met. Text and icons are found by resource name at
 * runtime through the context.
 */
package com.torrarix.legendr

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import org.json.JSONArray

class BadgeHelper(val context: Context?, val user_badges: JSONArray? = null) {

    var badges: List<Badge> = listOf()

    init {
        context?.resources?.openRawResource(R.raw.badges)?.bufferedReader().use {
            val badgesJsonArray = JSONArray(it?.readText())
            // A supplied user_badges array fully replaces the bundled list; either array is turned
            // back into a JSON string for Gson.
            val badgesStr = (user_badges ?: badgesJsonArray).toString()
            badges = Gson().fromJson(badgesStr, Array<Badge>::class.java).toList()
        }
    }

    fun getCriteriasStr(criterias: List<Criteria>): String {
        var criteriasStr: String = ""
        criterias.forEach {
            // Each criteria name is also the name of a string resource formatted with the goal;
            // names with no matching resource are left out.
            var stringId = context?.resources?.getIdentifier(it.name, "string", context.packageName)
            if(stringId != null && stringId != 0) {
                criteriasStr = when(criteriasStr.isEmpty()) {
                    true -> "* ${context?.getString(stringId, it.goal)}"
                    false -> "$criteriasStr\n* ${context?.getString(stringId, it.goal)}"
                }
            }
        }
        return criteriasStr
    }

    fun getBadgeProgressValue(badge_name: String): Int {
        // Only the last level counts: criteria progress 3 and 2 give 5, and an unknown badge or a
        // badge with no levels gives 0.
        return getBadgeByName(badge_name)?.levels?.lastOrNull()?.criterias?.sumBy { it.progress } ?: 0
    }

    fun getBadgeGoalValue(badge_name: String): Int {
        return getBadgeByName(badge_name)?.levels?.lastOrNull()?.criterias?.sumBy { it.goal } ?: 0
    }

    fun getBadgeByName(name: String): Badge? {
        badges.forEach {
            if(it.name == name) return it
        }
        return null
    }

    private fun getIconByCurrentLevel(badgeName: String, levelName: String): String? {
        val badge = getBadgeByName(badgeName)
        return badge?.levels?.firstOrNull { it.name == levelName }?.icon
    }

    fun getIconDrawableByCurrentLevel(badge: Badge, useCurrentLevelIcon: Boolean): Drawable? {
        if(context != null) {
            // Starts from the first level's icon; when asked, it switches to the icon of the level
            // whose name matches current_level, if one is found.
            var resId: Int = context.resources.getIdentifier(badge.levels[0].icon, "drawable", context.packageName)
            if(useCurrentLevelIcon) {
                val icon = getIconByCurrentLevel(badge.name, badge.current_level)
                if(icon != null) {
                    resId = context.resources.getIdentifier(icon, "drawable", context.packageName)
                }
            }
            return try {
                if (resId != 0) ContextCompat.getDrawable(context, resId)
                else null
            } catch (e: Exception) {
                null
            }
        }
        else return null
    }

    fun isValidCriteria(criterias: List<Criteria>): Boolean {
        // Every criteria must be met; an empty list is not valid
        var isValid = criterias.isNotEmpty()
        criterias.forEach {
            isValid = isValid && it.progress >= it.goal
        }
        return isValid
    }
}
