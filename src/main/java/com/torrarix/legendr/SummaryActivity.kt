/*
 * Shows the summary screen for one stored tour session, whose id arrives as the "tour_session_id"
 * intent extra. onCreate loads the session from the user database, then its tour and destination
 * from the tour database, and stops early with a toast if any of them is missing, because later
 * steps rely on all three. It then sets the title and a list of experience titles chosen by the
 * tour's mode, and wires the share, form, rating and reopen buttons. It also adds developer-only
 * views controlled by shared preferences. Back, from the system or the toolbar, opens HomeActivity
 * on its history fragment and finishes this activity.
 */
package com.torrarix.legendr

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar

import androidx.preference.PreferenceManager

import com.torrarix.legendr.entities.tour.Destination
import com.torrarix.legendr.entities.tour.Tour
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.network.CloudService
import com.torrarix.legendr.network.CloudServiceHelper

import org.json.JSONException
import org.json.JSONObject

class SummaryActivity : Activity() {

    /**
     * Assigned only in onCreate, and stays null when the id is missing or the lookup finds
     * nothing.
     */
    var mTourSession: TourSession? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {

        LOG.info("onCreate")

        super.onCreate(savedInstanceState)
        // The slide-in animation runs only on first creation, not when the activity is recreated
        // with a saved state.
        if(savedInstanceState==null) overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

        setContentView(R.layout.activity_summary)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setActionBar(toolbar)
        // Show the Up button in the action bar.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // A missing extras bundle and a missing key both give 0, which counts as unset, so
        // onCreate returns before any database access.
        val session_id = intent.extras?.getInt("tour_session_id", 0) ?: 0
        if(session_id==0){
            LOG.warning("tour_session_id not set properly")
            Toast.makeText(this, getString(R.string.error_occurred)+" tour_session_id is not set properly", Toast.LENGTH_SHORT).show()
            return
        }

        /* START SERVICE */
        try{
            // Starting the service is best effort: an IllegalStateException from startService is
            // printed and the screen still loads.
            startService(Intent(this, CloudService::class.java))
        }catch( e: IllegalStateException){e.printStackTrace()} // force-starting service failed
        /* END SERVICE */

        mTourSession = mUserDatabase.tourSessionDao().getById(session_id)
        // Each lookup depends on the one before it: the tour is fetched only when the session and
        // its tour_id exist, and the destination uses destination_id, or 0 when it is null.
        mTour = if(mTourSession==null || mTourSession?.tour_id==null) null
            else mTourDatabase.tourDao().getById(mTourSession?.tour_id!!)
        mDestination = if(mTour==null) null else mTourDatabase.destinationDao().getById(mTour?.destination_id ?: 0)

        // After this guard the rest of onCreate dereferences mTourSession and mDestination with
        // !!.
        if(mTourSession==null || mTour==null || mDestination==null){
            Toast.makeText(this, getString(R.string.error_occurred)+" 404 session not found", Toast.LENGTH_SHORT).show()
            return
        }


        if(BuildConfig.FLAVOR=="seineeure") {
            findViewById<View>(R.id.activity_summary)?.setBackgroundResource(R.drawable.custom_background)
        }

        /* TOUR TITLE */
        val tourTitle =
            if(mTour?.name==null) ""
            else mTourDatabase.translationDao().fetch(mTour?.name!!,
                XPActivity.selectSupportedLang(mTour?.lang ?: "")
            )?.content ?: ""
        // The title stays empty when the tour has no name or no translation is found for the
        // selected language.
        title = tourTitle

        // Collects one "- title" line per experience. total_distance is summed only in guide mode.
        val xpTitleListingSB = StringBuilder()
        var total_distance = 0
        // Guide mode walks the nav list only when nav_id is non-zero. Every nav adds its distance,
        // even one without an experience, and a null distance counts as 0. For example, distances
        // 120, null and 80 give 200, which is appended after two newlines as a sentence ending
        // "200m". A total of 0 appends nothing.
        if(mTour?.mode=="guide" && mTour!=null){
            if(mTour?.nav_id==null || mTour?.nav_id==0){
            }else{
                val navs = mTourDatabase.getCompleteNavListByTour(mTour)
                for(nav in navs) {
                    val xp_id = nav?.xp_id
                    if(xp_id != null) {
                        val xp = mTourDatabase.xpDao().getById(xp_id)
                        if(xp!=null) {
                            if (xp.title != null) {
                                val xpTitle = mTourDatabase.translationDao().fetch(
                                    xp.title!!,
                                    XPActivity.selectSupportedLang(xp.lang ?: "")
                                )
                                if (xpTitle != null) {
                                    xpTitleListingSB.append("- ")
                                        .append(xpTitle.content).append("\n")
                                }
                            }
                        }
                    }
                    total_distance += nav?.distance ?: 0
                }
                if(total_distance>0)
                    xpTitleListingSB.append("\n\n").append("Vous avez parcouru au total ")
                        .append(total_distance).append("m")
            }
        }else if(mTour?.mode=="around" && mTour!=null){
            val targets = mTourDatabase.targetDao().getAllByTourId(mTour?.id ?: 0)
            for(target in targets){
                val xp_id = target.xp_id
                if(xp_id!=null) {
                    val xp = mTourDatabase.xpDao().getById(xp_id)
                    if(xp!=null) {
                        if (xp.title != null) {
                            val xpTitle = mTourDatabase.translationDao().fetch(
                                xp.title!!,
                                XPActivity.selectSupportedLang(xp.lang ?: "")
                            )
                            if (xpTitle != null) {
                                xpTitleListingSB.append("- ").append(xpTitle.content)
                                    .append("\n")
                            }
                        }
                    }
                }
            }
        }
        findViewById<TextView>(R.id.xp_listing_tv)?.text = xpTitleListingSB.toString()

        // is_finished defaults to false, so the congratulation views stay visible only when the
        // session data explicitly holds true.
        if(!((mTourSession?.getData("is_finished", false) ?: false) as Boolean)){
            findViewById<View>(R.id.congratulation_title).visibility = View.GONE
            findViewById<View>(R.id.congratulation_text).visibility = View.GONE
        }

        findViewById<View>(R.id.button_share).setOnClickListener { shareAppIntent() }

        // Both form buttons hand a fixed web address to whatever app handles ACTION_VIEW.
        findViewById<View>(R.id.button_city_vote).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://docs.google.com/forms/d/e/1FAIpQLScNwPgGE80R0iFmnnqG8DN8N8aP8c0eAMYYw1QlsYlaz8Tqjw/viewform")))
        }
        findViewById<View>(R.id.button_feedback).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://docs.google.com/forms/d/e/1FAIpQLSfkyz_97d-7fiRRa6jx6K_Ic-2HXmTsuLb4754ItEC8QtiNHQ/viewform")))
        }
        // The stored rating is converted through its text form, so any numeric value getData
        // returns becomes a Float. The default is 0.
        findViewById<RatingBar>(R.id.rating_bar)?.rating = mTourSession!!.getData("rating", 0f).toString().toFloat()
        // Each change saves the rating and clears sync_state so the session counts as unsynced
        // again. The row is written only while the database is open, but the toast shows in either
        // case.
        findViewById<RatingBar>(R.id.rating_bar)?.setOnRatingBarChangeListener { _, rating, _ ->
            mTourSession?.putData("rating", rating)
            mTourSession?.sync_state = false
            if (mUserDatabase.isOpen) {
                mUserDatabase.tourSessionDao().update(mTourSession!!)
            }
            Toast.makeText(this, "Merci !", Toast.LENGTH_SHORT).show()
        }


        val keepDataOnPhone = mSP.getBoolean("keep_data_on_phone", false)
        // The delete-data card is shown only when both developer mode and keep_data_on_phone are
        // on, the destination id is not 0 or null, and a folder for that id exists under the app
        // directory.
        if(mSP.getBoolean("developer_mode", false) && keepDataOnPhone
            && mDestination!!.id!=null && mDestination!!.id!=0
                && MediaHelper.checkIfDirExist(MediaHelper.getAppDirectory(
                    applicationContext
                ).absolutePath + "/" + mDestination!!.id + "/")
            ) {
                // Deletes the destination's stored data, then hides the card so it cannot be
                // tapped again.
                findViewById<View>(R.id.button_delete_data).setOnClickListener {
                    MediaHelper.deleteDestinationData(this, mDestination!!.id)
                    Toast.makeText(this, "Voilà !", Toast.LENGTH_SHORT).show()
                    findViewById<View>(R.id.cardview_delete_data).visibility = View.GONE
                }
            }else findViewById<View>(R.id.cardview_delete_data).visibility = View.GONE

        // finishAffinity closes this activity and the ones below it in the task, so TourActivity
        // starts as the remaining screen.
        findViewById<View>(R.id.button_open_tour)?.setOnClickListener {
            startActivity(Intent(this, TourActivity::class.java)
                .putExtra("tour_id", mTour?.id ?: 0))
            finishAffinity()
        }

        // Debug output shows the session id, the tour id, the JSON payload and sync_state. A null
        // id prints as "null".
        if(mSP.getBoolean("developer_mode", false)) {

            val session_id = mTourSession?.id.toString()
            val tour_id = mTourSession?.tour_id.toString()
            // Valid JSON is pretty-printed with a two-space indent. Null or unparsable data shows
            // as an empty string.
            val json_data = if(mTourSession?.json_data!=null) try {JSONObject(mTourSession?.json_data!!).toString(2)} catch (e:JSONException) {""} else ""

            findViewById<LinearLayout>(R.id.summary_vertical_ll).addView(TextView(this).apply {
                text = "Developer Mode is ON\n" +
                        "TOUR SESSION #".plus(session_id).plus(" on tour id #").plus(tour_id).plus(
                    "\n" +
                            "JSON Payload is ").plus(json_data).plus(
                    "\n" +
                            "sync:").plus(mTourSession?.sync_state
                )
            })
            findViewById<LinearLayout>(R.id.summary_vertical_ll).addView(TextView(this).apply {
                text = "[LONG CLICK HERE TO FORCE SERVER SYNC]\n"
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                // Returning true consumes the long click, so no plain click follows.
                setOnLongClickListener {
                    CloudServiceHelper.TourSession(this@SummaryActivity, mTourSession!!, mUserDatabase)
                    true
                }
            })
        }

        // The delete button appears only in developer mode and only for sessions whose sync_state
        // is true. After deleting, onBackPressed returns to the history screen. While the database
        // is closed the click does nothing.
        if(mSP.getBoolean("developer_mode", false) && mTourSession?.sync_state!!) {
            findViewById<LinearLayout>(R.id.summary_vertical_ll).addView(Button(this).apply {
                text = "DELETE SESSION"
                setOnClickListener {
                    if(mUserDatabase.isOpen){
                        mUserDatabase.tourSessionDao().delete(mTourSession!!)
                        onBackPressed()
                    }
                }
            })
        }
    }

    /**
     * These are lazy, so the preferences and database instances are first obtained inside
     * onCreate, once the activity's context is available.
     */
    private val mSP by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    private val mUserDatabase by lazy { UserDatabase.getInstance(this) }
    private val mTourDatabase by lazy { TourDatabase.getInstance(this) }

    /**
     * Both are set in onCreate alongside mTourSession and are null when onCreate returned early.
     */
    var mTour: Tour? = null
        private set
    var mDestination: Destination? = null
        private set

    /**
     * Returns without sharing when no destination was loaded. Otherwise it fills the
     * %%DESTINATION%% placeholder in the share text with the destination name, or an empty string,
     * and shows a titled chooser.
     */
    private fun shareAppIntent() {
        if(mDestination==null) return
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND

            /* MESSAGE */
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.share_summary_intent_text)
                .replace("%%DESTINATION%%", mDestination?.name ?: ""))
        }

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_intent_title)))
    }

    val LOG by logger()

    /**
     * Back always opens HomeActivity with the HomeHistoryFragment extra instead of returning to
     * the previous screen.
     */
    override fun onBackPressed() {
        LOG.info("onBackPressed")
        startActivity(Intent(this, HomeActivity::class.java).putExtra("fragment_to_load", "HomeHistoryFragment"))
        finish()
        // The slide-right animation is the reverse of the slide-left used on entry.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }
}
