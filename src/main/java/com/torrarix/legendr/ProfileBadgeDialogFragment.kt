/*
 * Lists the badges from BadgeHelper in a full-screen dialog. Each row shows the badge's icon, its
 * localized name with the current level, a progress bar and the criteria of the next level.
 * Tapping a row opens ProfileBadgeDetailsDialogFragment for that badge. As in the details dialog,
 * badge data comes from the last stored user's "badges" JSON when there is one. The icon lookup
 * also receives whether "logged_user_id" is present in the default shared preferences. Rows are
 * built in onViewCreated and appended to badge_listing in the order of badgeHelper.badges.
 */
package com.torrarix.legendr

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import org.json.JSONArray
import java.util.Locale
import java.util.logging.Logger

class ProfileBadgeDialogFragment : DialogFragment() {

    val LOG: Logger by logger()

    private val mUserDatabase by lazy { UserDatabase.getInstance(requireContext()) }

    /**
     * Only contains("logged_user_id") is used on these preferences, so the stored value itself is
     * never read.
     */
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    companion object {
        /**
         * There are no arguments to set, so the fragment gets an empty bundle.
         */
        fun newInstance(): ProfileBadgeDialogFragment {
            DeviceUtils.LOG.info("newInstance")
            val args = Bundle()

            val fragment = ProfileBadgeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LOG.info("onCreateView")
        return inflater.inflate(R.layout.profile_badge_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var badgeHelper = BadgeHelper(context)

        val user = mUserDatabase.userDao().getLast()
        user?.getData("badges")?.let {
            // The stored value is cast to JSONArray?, so a value of any other type throws here.
            badgeHelper = BadgeHelper(context, it as JSONArray?)
        }

        // Each badge yields at most one row, and no row at all when the activity is null or its
        // icon lookup gives null.
        for (badge in badgeHelper.badges) {
            // Falls back to the raw badge name when no string resource exists
            var badgeName = badge.name
            val badgeNameId = resources.getIdentifier(badge.name, "string", activity?.packageName)
            if (badgeNameId != 0) {
                badgeName = getString(badgeNameId)
            }

            activity?.layoutInflater?.let { layoutInflater ->
                layoutInflater.inflate(
                    R.layout.profile_badge_item,
                    view.findViewById(R.id.badge_listing),
                    false
                )?.let { viewBadge ->
                    viewBadge.setOnClickListener {
                        // Passes the raw badge name, not the localized badgeName, because the
                        // details dialog resolves it as a resource key itself.
                        activity?.supportFragmentManager?.let {
                            ProfileBadgeDetailsDialogFragment
                                .newInstance(badge_label = badge.name)
                                .show(it, "ProfileBadgeDetailsDialogFragment")
                        }
                    }

                    // A badge whose icon can't be shown is left out of the listing
                    badgeHelper.getIconDrawableByCurrentLevel(badge, mSP.contains("logged_user_id"))?.let { icon ->
                        viewBadge.findViewById<ImageView>(R.id.badge_icon)?.apply {
                            setImageDrawable(icon)
                            // "none" marks a badge with no level reached; such icons keep whatever
                            // filter they already have.
                            if (badge.current_level != "none") {
                                setColorFilter(Color.TRANSPARENT)
                            }
                        }
                    } ?: return@let

                    // For a reached level, the level string is appended and the separate level
                    // label is hidden; for example "explorer" plus a level string "gold" becomes
                    // "explorer gold", and the next step shows "Explorer gold". With "none",
                    // badge_level keeps its layout text.
                    if (badge.current_level != "none") {
                        val currentLevelId = resources.getIdentifier(badge.current_level, "string", activity?.packageName)
                        if (currentLevelId != 0) {
                            badgeName += " ${getString(currentLevelId)}"
                        }
                        viewBadge.findViewById<TextView>(R.id.badge_level)?.apply {
                            visibility = GONE
                        }
                    }
                    viewBadge.findViewById<TextView>(R.id.badge_name)?.text = badgeName.capitalize(Locale.getDefault())

                    val progressBar = viewBadge.findViewById<ProgressBar>(R.id.progress_bar)
                    // max is set before progress because ProgressBar clamps progress to the
                    // current max; set the other way round, a progress of 7 against an old max of
                    // 5 would show as 5.
                    progressBar.max = badgeHelper.getBadgeGoalValue(badge.name)
                    progressBar.progress = badgeHelper.getBadgeProgressValue(badge.name)

                    // Only the level named by next_level adds criteria rows; when no level
                    // matches, the criteria list stays empty.
                    for (badgeLevel in badge.levels) {
                        if (badgeLevel.name == badge.next_level) {
                            for (badgeCriteria in badgeLevel.criterias) {
                                activity?.layoutInflater?.let { layoutInflater ->
                                    layoutInflater.inflate(
                                        R.layout.profile_badge_criteria_item,
                                        viewBadge.findViewById(R.id.badge_criteria_ll),
                                        false
                                    )?.let { viewBadgeCriteria ->
                                        val criteriaId = resources.getIdentifier(badgeCriteria.name, "string", activity?.packageName)
                                        if (criteriaId != 0) {
                                            viewBadgeCriteria.findViewById<TextView>(R.id.badge_criterias)?.apply {
                                                // The criterion's string is used as a format string,
                                                // with goal as its argument.
                                                text = getString(criteriaId, badgeCriteria.goal)
                                            }
                                        }
                                        viewBadgeCriteria.findViewById<TextView>(R.id.badge_criterias_progression)?.apply {
                                            // Shows raw counts, e.g. progress 3 and goal 10 give
                                            // "3/10".
                                            text = "${badgeCriteria.progress}/${badgeCriteria.goal}"
                                        }
                                        viewBadge.findViewById<LinearLayout>(R.id.badge_criteria_ll)?.addView(viewBadgeCriteria)
                                    }
                                }
                            }
                        }
                    }

                    // This point is reached only when the icon branch did not return early, so
                    // badges without an icon are never added.
                    view.findViewById<LinearLayout>(R.id.badge_listing)
                        ?.addView(viewBadge)
                }
            }
        }
    }

    /**
     * Runs after the dialog exists, so the window can be stretched to the full screen and its
     * background drawable cleared.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
        }

        dialog?.window?.apply {
            setBackgroundDrawable(null)
        }
    }
}
