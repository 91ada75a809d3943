/*
 * Shows the user's profile screen: it inflates the layout, wires the settings and feedback
 * buttons, and embeds a sign-in child fragment. When a user id is stored and sign-in isn't
 * disabled, it fetches the user's badges on a background thread, saves them into the last local
 * user record, and then renders a compact badge row on the UI thread. The host activity's platform
 * action bar is hidden while the fragment is resumed and shown again when it stops.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.vr.cardboard.ThreadUtils
import com.torrarix.legendr.network.CloudServiceHelper

import java.util.logging.Logger

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment() {

    val LOG: Logger by logger()

    /**
     * Default shared preferences, read for "logged_user_id", "signin_disabled" and "device_id". It
     * is lazy, so the context is resolved on first use rather than at construction.
     */
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

    /**
     * Lazy singleton. Its first access comes from the badge worker thread, and requireContext
     * throws if the fragment is detached by then.
     */
    private val mUserDatabase: UserDatabase by lazy {
        UserDatabase.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LOG.info("onViewCreated")

        val activity = activity
        if (!isAdded || activity == null) {
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }

        // Set title
        activity.title = getString(R.string.menu_nav_profile)

        view.findViewById<View>(R.id.ui_settings_icon).setOnClickListener {
            openSettingsFragment()
        }

        view.findViewById<View>(R.id.ui_settings_button).setOnClickListener {
            openSettingsFragment()
        }

        // Replace, not add, so a recreated view never stacks a second sign-in fragment in the
        // profile_sign_in container.
        childFragmentManager.beginTransaction()
            .replace(R.id.profile_sign_in, ProfileSignInFragment(), "ProfileSignInFragment")
            .commit()

        // Only the presence of the key is checked, not its value. If either condition fails, the
        // hint and listing stay as the layout defines them and no request is made.
        if (mSP.contains("logged_user_id") && !mSP.getBoolean("signin_disabled", false)) {
            view.findViewById<View>(R.id.badge_more).setOnClickListener {
                this@ProfileFragment.activity?.supportFragmentManager?.let { supportFragmentManager ->
                    ProfileBadgeDialogFragment.newInstance().show(supportFragmentManager, "ProfileBadgeDialogFragment")
                }
            }
            view.findViewById<View>(R.id.badge_listing).setOnClickListener {
                this@ProfileFragment.activity?.supportFragmentManager?.let { supportFragmentManager ->
                    ProfileBadgeDialogFragment.newInstance().show(supportFragmentManager, "ProfileBadgeDialogFragment")
                }
            }

            view.findViewById<TextView>(R.id.badges_hint).visibility = View.GONE
            // The listing is emptied before the fetch, so it holds only the items appended by
            // updateUserBadgesView.
            view.findViewById<LinearLayout>(R.id.badge_listing).removeAllViews()
            updateUserBadgesFromServer()
        }

        // A safe call, so the listener is set only if this layout has the rate_us button.
        view.findViewById<Button>(R.id.rate_us)?.setOnClickListener {
            this@ProfileFragment.activity?.supportFragmentManager?.let { supportFragmentManager ->
                UserFeedbackSubFragment().show(supportFragmentManager, "UserFeedbackSubFragment")
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateUserBadgesView(user_badge : JSONArray) {

        // This runs posted from a background thread and can arrive after the fragment has
        // detached.
        if (context == null || !isAdded) {
            LOG.warning("updateUserBadgesView failed because context is not available")
            return
        }

        val helper = BadgeHelper(requireContext(), user_badge)
        val userBadgesList = helper.badges

        for(badge in userBadgesList) {

            val activity = activity ?: continue
            val layoutInflater = activity.layoutInflater ?: continue
            // The listing is passed as parent only so the LinearLayout params are generated for
            // the cast below. attachToRoot is false, so the item is added later, once it is
            // configured.
            val view = layoutInflater.inflate(R.layout.profile_badge_item, this@ProfileFragment.view?.findViewById<LinearLayout>(R.id.badge_listing), false) ?: continue

            // UI user badge component update
            val lp = view.layoutParams as LinearLayout.LayoutParams
            // These values are raw pixels, not dp: each item takes 8 + 250 + 8 = 266 px of the
            // row.
            lp.marginEnd = 8
            lp.marginStart = 8
            lp.width = 250
            view.layoutParams = lp

            // in the compact listing, hide name, criteria and level
            view.findViewById<TextView>(R.id.badge_name)?.visibility = View.GONE
            view.findViewById<TextView>(R.id.badge_level)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.badge_criteria_ll)?.visibility = View.GONE

            // The icon is chosen from the badge's current level, and the flag tells the helper
            // whether a user is logged in.
            val iconDrawable = helper.getIconDrawableByCurrentLevel(badge, mSP.contains("logged_user_id"))

            // If no drawable is found, the loop continues, so that badge is never added to the
            // listing.
            iconDrawable?.let {
                view.findViewById<ImageView>(R.id.badge_icon)?.let { badgeImage ->
                    badgeImage.setImageDrawable(it)
                }
            } ?: continue

            // show badge state and progress for a logged-in user
            if (mSP.contains("logged_user_id")) {

                // Only badges whose level is not "none" get their color filter cleared. Level
                // "none" keeps the icon's existing filter.
                if (badge.current_level != "none") {
                    view.findViewById<ImageView>(R.id.badge_icon)?.let { badgeImage ->
                        badgeImage.setColorFilter(Color.TRANSPARENT)
                    }
                }

                // The bar shows progress against the goal. For example, goal 10 and progress 4
                // show as 40% filled.
                view.findViewById<ProgressBar>(R.id.progress_bar).let { progress ->
                    progress.visibility = View.VISIBLE
                    progress.max = helper.getBadgeGoalValue(badge.name)
                    progress.progress = helper.getBadgeProgressValue(badge.name)
                }

            }

            // The fragment's view is null once it is destroyed, so the item is dropped.
            val fragmentView = this@ProfileFragment.view ?: continue
            fragmentView.findViewById<LinearLayout>(R.id.badge_listing)?.addView(view) ?: continue
        }
    }

    /**
     * get user badges using server request. Then get result from it and pass to updateUserBadgesView function
     */
    private fun updateUserBadgesFromServer() {

        LOG.info("updateUserBadgesFromServer")

        // data request json
        val data = JSONObject("{}")
        // device_id falls back to an empty string when none is stored.
        data.put("user_id", DeviceUtils.getUserId(requireContext()))
        data.put("device_id", mSP.getString("device_id", ""))

        // call server for the user's badges
        Thread {
            // This is a blocking network call, kept off the main thread. A null response ends the
            // thread with no change.
            val response = CloudServiceHelper.GetUserBadges(requireContext(), data)
            response?.let {

                // The response may arrive after the fragment has detached. In that case nothing is
                // stored or rendered.
                if(!isAdded) return@Thread

                LOG.info("GetUserBadges success ! Response is \n$response")
                // The badges are written to the most recent user row before rendering, and only
                // while the database is open.
                if (mUserDatabase.isOpen) {
                    // update user badge on database
                    mUserDatabase.userDao().getLast()?.let { user ->
                        user.putData("badges", response.getJSONArray("badges"))
                        mUserDatabase.userDao().update(user)
                    }
                }

                // update user badge view
                ThreadUtils.runOnUiThread {
                    // get user json arrays data
                    updateUserBadgesView(response.getJSONArray("badges"))
                }
            }
        }.start()
    }


    fun openSettingsFragment() {
        LOG.info("openSettingsFragment")

        activity?.let { hostActivity ->
            hostActivity.supportFragmentManager?.let { supportFragmentManager ->
                supportFragmentManager.beginTransaction()?.let {
                    // This swaps the activity's flContent container to a new SettingsFragment. No
                    // back-stack entry is added, so Back does not reverse it.
                    it.replace(R.id.flContent, SettingsFragment(), "SettingsFragment")?.let {
                        it.commit()
                    }
                }
            }
        }
    }

    /**
     * This pairs with onResume, so the action bar stays hidden only while this fragment is
     * resumed.
     */
    override fun onStop() {
        LOG.info("onStop")
        super.onStop()

        activity?.let { hostActivity ->
            hostActivity.actionBar?.let { actionBar ->
                actionBar.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        LOG.info("onResume")
        activity?.let { hostActivity ->
            hostActivity.actionBar?.let { actionBar ->
                actionBar.hide()
            }
        }
    }
}
