/*
 * Shows the details of one badge in a full-screen dialog. The badge label from the arguments
 * bundle becomes a localized title, and each level of the matching badge is added as a row with
 * its criteria text, a combined title and an icon. Badge data comes from the last stored user's
 * "badges" JSON when there is one; otherwise a BadgeHelper built from the context alone is used.
 * newInstance supplies the "badge_label" argument that onViewCreated reads, and onStart stretches
 * the window and clears its background.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import org.json.JSONArray
import java.util.Locale
import java.util.logging.Logger

class ProfileBadgeDetailsDialogFragment : DialogFragment() {

    val LOG: Logger by logger()

    /**
     * Lazy, so requireContext() runs only on first use in onViewCreated, when the fragment is
     * already attached.
     */
    private val mUserDatabase by lazy { UserDatabase.getInstance(requireContext()) }

    companion object {
        /**
         * The label goes into the arguments bundle under "badge_label", the key onViewCreated
         * reads twice; the bundle is kept when the system recreates the fragment.
         */
        fun newInstance(badge_label: String): ProfileBadgeDetailsDialogFragment {
            DeviceUtils.LOG.info("newInstance")
            val args = Bundle()

            args.putString("badge_label", badge_label)

            val fragment = ProfileBadgeDetailsDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        LOG.info("onCreateView")
        return inflater.inflate(R.layout.profile_badge_details_fragment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Default helper, kept only when the last user has no badge data.
        var badgeHelper = BadgeHelper(context)

        // Badge label is a string resource key; unknown keys give an empty title
        val titleId = resources.getIdentifier(arguments?.getString("badge_label"), "string", activity?.packageName)
        // capitalize upper-cases just the first character, so "explorer" becomes "Explorer".
        val badgeTitle = if (titleId != 0) getString(titleId).capitalize(Locale.getDefault()) else ""

        view.findViewById<TextView>(R.id.popup_title)?.apply { text = "$badgeTitle"; }
        view.findViewById<ImageView>(R.id.back_button)?.setOnClickListener { dismiss() }

        val user = mUserDatabase.userDao().getLast()
        user?.getData("badges")?.let {
            // The stored value is cast to JSONArray?, so a value of any other type throws here.
            badgeHelper = BadgeHelper(context, it as JSONArray?)
        }

        // When the label is missing or getBadgeByName returns null, no rows are added and only the
        // title shows.
        arguments?.let { bundle ->
            bundle.getString("badge_label")?.let{ label ->
                badgeHelper.getBadgeByName(label)?.levels?.forEach { badgeLevel ->
                    val viewLevel = LayoutInflater
                        .from(requireContext())
                        .inflate(
                            R.layout.badge_level_details,
                            view.findViewById(R.id.profile_badge_details_vertical_ll),
                            false
                        )

                    // A level name is also a string key; when it is missing, the row title ends in
                    // a space, as in "Explorer ".
                    val levelId = resources.getIdentifier(badgeLevel.name, "string", activity?.packageName)
                    val levelText = if (levelId != 0) getString(levelId) else ""
                    viewLevel.findViewById<TextView>(R.id.badge_criterias).text =
                        badgeHelper.getCriteriasStr(badgeLevel.criterias)

                    viewLevel.findViewById<TextView>(R.id.badge_title).text = "$badgeTitle $levelText"
                    val ivBadgeIcon = viewLevel.findViewById<AppCompatImageView>(R.id.badge_icon)
                    // The icon name is looked up as a drawable, and 0 means there is no such
                    // resource, so the layout's own image stays.
                    val iconId = resources.getIdentifier(badgeLevel.icon, "drawable", activity?.packageName)
                    if (iconId != 0) {
                        ContextCompat.getDrawable(requireContext(), iconId)?.let{
                            ivBadgeIcon?.setImageDrawable(it)
                        }
                    }

                    // A transparent colour filter replaces any filter already on the icon and leaves the
                    // drawable unchanged; unmet levels keep theirs.
                    if (badgeHelper.isValidCriteria(badgeLevel.criterias)){
                        ivBadgeIcon.setColorFilter(Color.TRANSPARENT)
                    }

                    // Rows were inflated with the container only for layout params (attachToRoot
                    // false) and are appended here in level order.
                    view.findViewById<LinearLayout>(R.id.profile_badge_details_vertical_ll)
                        .addView(viewLevel)
                }
            }
        }
    }

    /**
     * The window exists only once the dialog is shown, so it is resized to fill the screen here
     * and its background drawable is cleared.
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
