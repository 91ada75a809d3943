/*
 * Runs the navigation screen of the active tour. On creation it reads the current nav, tour and
 * in-range xp ids from the default shared preferences and loads the matching records from the tour
 * database. From these it derives the active segment, the target xp, the passed xp ids, the
 * progression percent and the meters traveled, and exposes them through getters. Arrival at the
 * current nav is detected either from fused GPS fixes or from beacon ranging; a match stores the
 * verified distance, advances the stored ids through next() and recreates the activity, so
 * onCreate rebuilds every field from preferences. Stopping the tour clears the tour keys, closes
 * out the last tour session and opens the summary screen.
 */
package com.torrarix.legendr

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import android.widget.Toolbar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.entities.tour.Nav
import com.torrarix.legendr.entities.tour.Tour
import com.torrarix.legendr.entities.tour.Xp
import com.torrarix.legendr.network.CloudService

import java.io.File
import java.util.logging.Logger

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region
import org.altbeacon.bluetooth.BluetoothMedic

/**
 * Implements BeaconConsumer so the beacon manager can bind to this activity and call
 * onBeaconServiceConnect. No navigation state survives a recreate except what is written to
 * preferences or the databases.
 */
class NavActivity : FragmentActivity(), BeaconConsumer {
    /**
     * The client is set in each setupGPS call. The request and callback are built only when the
     * current nav's location asks for GPS, so they stay null otherwise; askPermissionsForLocation
     * and onDestroy check them before use.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null

    val LOG: Logger by logger()
    private val mSP: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Timestamp in milliseconds, refreshed when scanning starts and on every ranging callback.
     */
    private var mBeaconKeepalive: Long = System.currentTimeMillis()
    /**
     * True when the stored xp_id_in_range equals the target xp's id. While true, the GPS and
     * beacon triggers return early, and next() moves on to the following nav instead of marking
     * the xp.
     */
    private var mIsTargetInRange = false
    private var mActiveTour: Tour? = null
    private var mActiveNav: Nav? = null
    private var mTargetXP: Xp? = null
    private var mCurrentLocation: Location? = null
    private var mBeaconManager: BeaconManager? = null
    private var mRegion: Region? = null
    /**
     * Replaced on every ranging callback. getBeaconsInRange returns this same list object, not a
     * snapshot.
     */
    private val mBeaconsInRange: MutableList<Beacon> =
        ArrayList<Beacon>()
    private val mTourDatabase: TourDatabase by lazy { TourDatabase.getInstance(this) }
    private val mUserDatabase: UserDatabase by lazy { UserDatabase.getInstance(this) }
    /**
     * Navs from the one after the previous xp-carrying nav up to and including the next
     * xp-carrying nav, or up to the last nav of the tour.
     */
    private val mActiveSegment: ArrayList<Nav> = ArrayList()
    /**
     * Xp ids of the navs before the active nav, most recent first once onCreate reverses the list.
     */
    private val mPassedXPList: ArrayList<Int> = ArrayList()
    /**
     * Percent of navs already passed, computed in onCreate. setupBottomNavigationBar uses it to
     * hide the stats tab, and the session update uses it.
     */
    private var mProgression: Int = 0
    /**
     * Sum of the distance of every nav before the active nav; null distances count as 0.
     */
    private var mMetersTraveled: Int = 0
    /**
     * Holds only the most recently created helper. Beacon and location both use request code 100,
     * so permission results go to whichever of the two asked last.
     */
    private var mPermissionHelper: PermissionHelper? = null

    fun getActiveTour(): Tour? = mActiveTour

    /**
     * Returns the live backing list, so later changes are visible to holders of the result.
     */
    fun getActiveSegment(): List<Nav> = mActiveSegment

    fun getCurrentLocation(): Location? = mCurrentLocation

    fun getTargetXP(): Xp? = mTargetXP

    fun getPassedXPList(): List<Int> = mPassedXPList

    fun getBeaconsInRange(): List<Beacon> = mBeaconsInRange

    fun isTargetInRange(): Boolean = mIsTargetInRange

    fun getTourDatabase(): TourDatabase = mTourDatabase

    fun getActiveNav(): Nav? = mActiveNav

    fun getProgression(): Int = mProgression

    fun getMetersTraveled(): Int = mMetersTraveled

    /**
     * All tour state is rebuilt from preferences here. next_and_recreate, previous_and_recreate
     * and the location grant path rely on recreate() reaching this method again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LOG.info("onCreate")
        setContentView(R.layout.nav_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setActionBar(toolbar)
        }

        actionBar?.setDisplayHomeAsUpEnabled(false)

        if (BuildConfig.FLAVOR == "seineeure") {
            findViewById<View>(R.id.flContent).setBackgroundResource(R.drawable.custom_background)
        }

        // get db data
        val navId: Int = mSP.getInt("current_nav_id", 0)
        // Missing keys read as 0, and 0 is treated as "no id" throughout.
        val tourId: Int = mSP.getInt("active_tour_id", 0)
        val xpIdInRange = mSP.getInt("xp_id_in_range", 0)

        // Only logs; execution continues and the lookups below run with id 0.
        if ((navId == 0) || (tourId == 0)) {
            LOG.info("Navigation or Tour id is null")
        }

        mActiveNav = mTourDatabase.navDao().getById(navId)
        mActiveTour = mTourDatabase.tourDao().getById(tourId)

        // When the database is open but the tour is missing, the tour is abandoned. StopActiveTour
        // with a null tour clears the tour keys and opens MainActivity. The return skips all setup
        // below.
        if ((mActiveTour == null) && mTourDatabase.isOpen) {
            Toast.makeText(
                this,
                "We're very sorry, but the tour id #" + tourId + " is not found. Please contact us if this problem occur.",
                Toast.LENGTH_SHORT
            ).show()
            StopActiveTour()
            return
        }

        //Fill Active Segment until next Nav with xp_id not null.
        var segmentNav: Nav? = mActiveNav
        // Walks backward from the active nav while the previous nav carries no xp, and stops at
        // the first nav (previous == 0) or at a nav whose predecessor carries an xp. Example with
        // navs 1(xp)→2→3→4(xp)→5 and nav 3 active: nav 2 has no xp, so the walk moves to 2; nav 1
        // has an xp, so it stops at 2.
        if (segmentNav != null) {
            // If a previous id does not resolve, segmentNav becomes null, the forward walk adds
            // nothing and no target xp is set.
            while (segmentNav != null && segmentNav.previous != 0) {
                val previousNav = mTourDatabase.navDao().getById(segmentNav.previous)
                if (previousNav?.xp_id != null) {
                    break
                }
                segmentNav = previousNav
            }
            mActiveSegment.clear()
            while (segmentNav != null && segmentNav.next != 0 && segmentNav.xp_id == null) {
                mActiveSegment.add(segmentNav)
                segmentNav = mTourDatabase.navDao().getById(segmentNav.next)
            }
            // Adds the nav that ended the loop: the xp-carrying nav, or the last nav of the tour.
            if (segmentNav != null) {
                mActiveSegment.add(segmentNav)
            }

            // The target xp is the one on the segment's last nav. It stays null when the segment
            // ends at the tour's last nav without an xp.
            if (segmentNav?.xp_id != null) {
                mTargetXP = mTourDatabase.xpDao().getById(segmentNav.xp_id ?: 0)
            }
        }

        // The target counts as in range only when next() stored this same xp id earlier.
        if ((mTargetXP != null) && (mTargetXP!!.id == xpIdInRange)) {
            mIsTargetInRange = true
        }

        //Fill Progression stuff
        var count = 0
        // Counts the navs that come before the active nav in the full tour order, adding up their
        // xp ids and distances on the way.
        val nav_list = mTourDatabase.getCompleteNavListByTour(mActiveTour)
        // Uses the number of steps between navs, kept at least 1 so a single-nav tour does not
        // divide by zero.
        val total_nav = Math.max(1, nav_list.size - 1)
        for (nav: Nav? in nav_list) {
            if (nav?.id == mActiveNav!!.id) {
                break
            }
            nav?.xp_id?.let { mPassedXPList.add(it) }
            mMetersTraveled += nav?.distance ?: 0
            count++;
        }

        // The list was filled in tour order; reversing it puts the most recently passed xp first.
        mPassedXPList.reverse()
        // Example: with 11 navs and the active nav at index 5, count = 5 and total_nav = 10, so
        // progression = 50.
        mProgression = ((count.toDouble() / total_nav) * 100).toInt()


        // If GPS is not enabled, shows a persistent snackbar that offers to enable it again.
        GpsUtils(this).turnGPSOn { isGPSEnable ->
            if ((!isGPSEnable)) {
                showSnackbarLocation()
            }
        }

        // Beacon scanning is set up only while the target is not yet reached. Once the xp is
        // marked in range, the next recreate skips it.
        if (!mIsTargetInRange) {
            // A region with all identifiers null matches any beacon, so ranging reports every
            // beacon seen.
            mRegion = Region("beacon_region_1", null, null, null)

            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (mBluetoothAdapter != null) {
                // Turns Bluetooth on when it is off, because beacon ranging needs it.
                if (!mBluetoothAdapter.isEnabled) {
                    mBluetoothAdapter.enable()
                }
            }

            mBeaconManager = BeaconManager.getInstanceForApplication(applicationContext)

            // Scanning starts only after fine location permission is present, either at once or
            // from the grant callback.
            askPermissionsForBeacon()
            mBeaconKeepalive = System.currentTimeMillis()
        }

        // Runs even when the target is in range; setupGPS checks that itself and then registers no
        // listener.
        setupGPS()

        setupBottomNavigationBar()

        // The instructions fragment is the default content on every creation, including each
        // recreate.
        supportFragmentManager.beginTransaction()
            .replace(R.id.flContent, NavInstructionFragment(), "NavInstructionFragment")
            .commit()

        // A pending termination request shows the confirmation once. The key is removed so the
        // next recreate does not show it again.
        if (mSP.getBoolean("show_termination_popup", false)) {
            StopActiveTourWithConfirmation()
            mSP.edit().remove("show_termination_popup").apply()
        }

        // Refreshes the last session of this tour with the current time and battery level, then
        // clears sync_state before saving it.
        val session = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
        if (session != null) {
            session.putData("current_datetime", DeviceUtils.getCurrentDatetime())
            // Progression is only raised, never lowered, and only when the session already holds a
            // progression value.
            if (session.getData("progression") != null) {
                if (mProgression > session.getData("progression") as Int)
                    session.putData("progression", mProgression)
            }

            if (mSP.getBoolean("developer_mode", false)) {
                session.putData("is_developer", true)
            }
            session.putData("current_battery_level", DeviceUtils.getBatteryLevel(this))
            session.sync_state = false
            mUserDatabase.tourSessionDao().update(session)
        }

        // start cloudservice in background to sync data
        try {
            // Start failures (IllegalStateException) are only printed, so the screen still opens.
            startService(Intent(this, CloudService::class.java))
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * next() only writes preferences. The recreate makes onCreate reload the nav, segment and
     * in-range state from them. recreate is posted to the UI thread so that location and beacon
     * callbacks can call this method.
     */
    fun next_and_recreate() {
        next()
        this@NavActivity.runOnUiThread { recreate() }
    }

    /**
     * Same pattern as next_and_recreate, stepping back one nav.
     */
    fun previous_and_recreate() {
        previous()
        this@NavActivity.runOnUiThread { recreate() }
    }

    /**
     * Advances in two steps. Arriving at a nav that carries an xp first only stores its xp id as
     * in range, and the nav stays current. The next call then moves current_nav_id on. Example:
     * nav 4 has xp 9 and is not in range; the first call stores 9, the recreate sets
     * mIsTargetInRange, and the next call stores nav 5. At the last nav (next == 0) nothing is
     * written.
     */
    internal fun next() {
        if (mActiveNav != null) {
            // A nav without an xp is not stopped at; it goes straight to the next nav.
            if ((!mIsTargetInRange) && (mActiveNav!!.xp_id != null)) {
                mSP.edit().putInt("xp_id_in_range", mActiveNav?.xp_id ?: 0).apply()
            } else {
                if (mActiveNav!!.next != 0) {
                    mSP.edit().putInt("current_nav_id", mActiveNav!!.next).apply()
                }
            }
        }
    }

    /**
     * Moves current_nav_id back one nav and leaves xp_id_in_range as it is. At the first nav
     * (previous == 0) nothing changes.
     */
    private fun previous() {
        if (mActiveNav != null) {
            if (mActiveNav!!.previous != 0) {
                mSP.edit().putInt("current_nav_id", mActiveNav!!.previous).apply()
            }
        }
    }

    /**
     * Records the distance of [nav] once in the session's verified travelled distances.
     */
    private fun storeVerifiedTravelledDistance(nav: Nav) {
        LOG.info("storeVerifiedTravelledDistance")

        // Navs without an id, or with a null or zero distance, add nothing.
        if (nav.id == null) {
            return
        }

        if ((nav.distance == null) || (nav.distance == 0))
            return


        // Without a session for this tour the distance is not recorded.
        val session = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
        if (session != null) {

            // Distances are stored as a JSON array string in the session data, with an empty array
            // as the default, for example [{"nav_id":3,"distance":120}].
            val json = session.getData("verified_travelled_distances", "[]")
            val json_array = Gson().fromJson<ArrayList<NavDistance>>(
                json as String,
                object : TypeToken<List<NavDistance>>() {}.type
            )
            // A nav already in the list returns early, so repeated arrivals at the same nav count
            // its distance once.
            val obj: NavDistance? = json_array.find {
                it.nav_id == nav.id
            }
            if (obj != null)
                return


            // Example: with the array above and nav 5 of distance 80, the stored value becomes
            // [{"nav_id":3,"distance":120},{"nav_id":5,"distance":80}].
            json_array.add(NavDistance(nav.id!!, nav.distance!!))
            session.putData("verified_travelled_distances", Gson().toJson(json_array))
            mUserDatabase.tourSessionDao().update(session)
        }
    }

    /**
     * Registers for location fixes only when every condition holds: the target is not in range,
     * the active nav has a nonzero location id, that location has latitude and longitude,
     * force_gps_off is false, and the location is tagged "location" or force_gps_on is true.
     */
    private fun setupGPS() {
        //on ecoute pour detecter position
        LOG.info("setupGPS")
        // The client is created even when no updates are requested, so onDestroy has something to
        // release.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        if ((mActiveNav != null)) {
            if ((!mIsTargetInRange) && (mActiveNav!!.location_id != null) && (mActiveNav!!.location_id != 0)) {
                val loc = mTourDatabase.locationDao().getById(mActiveNav?.location_id ?: 0)
                if ((loc != null) && (loc.latitude != null) && (loc.longitude != null)) {
                    val tags = loc.modeTags
                    // force_gps_off overrides both the location tag and force_gps_on.
                    if ((!mSP.getBoolean("force_gps_off", false)) && ((tags.contains("location")) || mSP.getBoolean(
                            "force_gps_on",
                            false
                        ))
                    ) {
                        //Do GPS
                        mLocationRequest = LocationRequest.create()
                        // High accuracy fixes are requested every 7 seconds, and accepted as often
                        // as every 5 seconds.
                        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        mLocationRequest?.interval = 7000
                        mLocationRequest?.fastestInterval = 5000

                        // The callback repeats the setup checks on each fix before testing for
                        // arrival.
                        mLocationCallback = object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                LOG.info("onLocationResult")

                                // An empty batch leaves mCurrentLocation unchanged.
                                if (locationResult.locations.size == 0) {
                                    return
                                }

                                // Only the first fix of the batch becomes the current location;
                                // all fixes in the batch are tested for arrival below.
                                mCurrentLocation = locationResult.locations[0]
                                LOG.info("lat : " + mCurrentLocation!!.latitude + " long : " + mCurrentLocation!!.longitude)
                                //TRIGGER GPS

                                if ((mActiveNav == null) || (mIsTargetInRange)) {
                                    // After the target is marked in range, fixes still update
                                    // mCurrentLocation but no longer trigger anything.
                                    return
                                }

                                if ((mActiveNav != null) && (mActiveNav!!.location_id != null) && (mActiveNav!!.location_id != 0)) {

                                    val loc =
                                        mTourDatabase.locationDao().getById(mActiveNav?.location_id ?: 0)
                                    if ((loc != null) && (loc.latitude != null) && (loc.longitude != null)) {
                                        val tags = loc.modeTags

                                        if ((!mSP.getBoolean("force_gps_off", false)) && ((tags.contains(
                                                "location"
                                            )) || mSP.getBoolean("force_gps_on", false))
                                        ) {

                                            // Each fix is tested against the nav's location, and
                                            // the first one that qualifies triggers arrival.
                                            for (location in locationResult.locations) {
                                                if (location != null) {
                                                    val locationB = Location("B")
                                                    // The stored coordinates pass through Float, so they
                                                    // carry only float precision.
                                                    locationB.latitude = loc.latitude!!.toFloat().toDouble()
                                                    locationB.longitude = loc.longitude!!.toFloat().toDouble()

                                                    val distance = location.distanceTo(locationB)
                                                    // Arrival needs a reported accuracy under 15 m and a
                                                    // distance minus accuracy below the location's
                                                    // range. A null range counts as 0. Example: distance
                                                    // 20 m, accuracy 10 m, range 15 m gives 10 < 15, so
                                                    // the nav is reached.
                                                    if (location.hasAccuracy() && (location.accuracy < 15) && ((distance - location.accuracy) < (loc.range
                                                            ?: 0))
                                                    ) {
                                                        // The distance of the nav just reached is recorded
                                                        // before next() moves the stored position.
                                                        if (getActiveNav() != null) {
                                                            storeVerifiedTravelledDistance(getActiveNav()!!)
                                                        }
                                                        // Advances and schedules a recreate; onDestroy then
                                                        // removes these location updates.
                                                        next_and_recreate()

                                                        DeviceUtils.vibrate(
                                                            applicationContext,
                                                            400
                                                        )
                                                        // The alert sound plays unless the alertsound
                                                        // preference was turned off; it defaults to on.
                                                        if (mSP.getBoolean("alertsound", true) == true) {
                                                            try {
                                                                startService(
                                                                    Intent(
                                                                        this@NavActivity,
                                                                        BackgroundSoundService::class.java
                                                                    )
                                                                        .putExtra(
                                                                            "sound_id",
                                                                            R.raw.alert
                                                                        )
                                                                )
                                                            } catch (e: IllegalStateException) {
                                                                e.printStackTrace()
                                                            }
                                                        }

                                                        // Stops after the first qualifying fix so one batch
                                                        // advances at most once.
                                                        break      // location check finished.
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Without fine location permission it asks for it. The grant path in
                        // askPermissionsForLocation requests the updates and recreates the
                        // activity.
                        if (ContextCompat.checkSelfPermission(
                                this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED) {
                            askPermissionsForLocation()
                        } else {
                            // A null Looper here makes the client deliver to the calling thread's
                            // looper.
                            if (mFusedLocationClient != null)
                                mFusedLocationClient!!.requestLocationUpdates(
                                    mLocationRequest!!,
                                    mLocationCallback!!,
                                    null /* Looper */
                                )
                        }
                    }
                }
            }
        }

    }

    //Home button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home behaves like the back button; the quit item asks before ending the tour.
        when (item.getItemId()) {
            android.R.id.home -> onBackPressed()
            R.id.top_action_menu_quit -> StopActiveTourWithConfirmation()
        }

        // Returns true for every item, so no item reaches the default handling.
        return true
    }

    /**
     * Each tab replaces the content frame with its fragment under a fixed tag. onBackPressed looks
     * for the "NavInstructionFragment" tag. Tabs are then removed according to the data loaded in
     * onCreate.
     */
    fun setupBottomNavigationBar() {
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottom_navigation)
        // The listener returns true for every item, so the tapped item is shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.nav_menu_item_instructions -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.flContent, NavInstructionFragment(), "NavInstructionFragment")
                        .commit()
                }

                R.id.nav_menu_item_map -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.flContent, NavMapFragment(), "NavMapFragment").commit()
                }

                R.id.nav_menu_item_profile -> supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, SettingsFragment(), "SettingsFragment").commit()

                R.id.nav_menu_item_stats -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.flContent, NavStatsFragment(), "NavStatsFragment").commit()
                }

                R.id.nav_menu_item_history -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.flContent, NavHistoryFragment(), "NavHistoryFragment")
                        .commit()

                    // Opening history clears the badge and resets the session's unseen count to 0.
                    bottomNavigationView.removeBadge(R.id.nav_menu_item_history)
                    val session = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
                    if (session != null) {
                        session.putData("history_unseen_count", 0)
                        mUserDatabase.tourSessionDao().update(session)
                    }
                }
            }
            true
        }

        //Enable/disable items according to data availability.

        if (mActiveNav != null) {
            // The map tab is removed when the active nav has no map path.
            if (mActiveNav!!.map_path == null && bottomNavigationView.menu.findItem(R.id.nav_menu_item_map) != null) {
                LOG.info("setupBottomNavigationBar: removing nav_menu_item_map")
                bottomNavigationView.menu.findItem(R.id.nav_menu_item_map).setVisible(false)
                    .setEnabled(false)
                bottomNavigationView.menu.removeItem(R.id.nav_menu_item_map)
            }
        }

        // The stats tab appears only from 15 percent progression.
        if (mProgression < 15 && bottomNavigationView.menu.findItem(R.id.nav_menu_item_stats) != null) {
            LOG.info("setupBottomNavigationBar: removing nav_menu_item_stats")
            bottomNavigationView.menu.findItem(R.id.nav_menu_item_stats).setVisible(false)
                .setEnabled(false)
            bottomNavigationView.menu.removeItem(R.id.nav_menu_item_stats)
        }

        // The history tab is removed when no xp has been passed.
        if (mPassedXPList.isEmpty() && bottomNavigationView.menu.findItem(R.id.nav_menu_item_history) != null) {
            LOG.info("setupBottomNavigationBar: removing nav_menu_item_history")
            bottomNavigationView.menu.findItem(R.id.nav_menu_item_history).setVisible(false)
                .setEnabled(false)
            bottomNavigationView.menu.removeItem(R.id.nav_menu_item_history)
        }

        // Otherwise shows a badge with the session's unseen count, but only when the session
        // stores one.
        if (mPassedXPList.isEmpty() == false && bottomNavigationView.menu.findItem(R.id.nav_menu_item_history) != null) {
            LOG.info("setupBottomNavigationBar: adding badge")
            val session = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
            if (session != null) {
                // The cast fails if the stored value is not an Int.
                val unseen = session.getData("history_unseen_count") as Int?
                if (unseen != null) {
                    val badge = bottomNavigationView.getOrCreateBadge(R.id.nav_menu_item_history)
                    badge.setVisible(true)
                    badge.setNumber(unseen)
                }
            }
        }
    }

    /**
     * Builds a confirmation dialog that shows the size of the downloaded destination data.
     * Requires mActiveTour to be non-null; onCreate calls this only after the tour was found.
     */
    fun StopActiveTourWithConfirmation() {
        val builder = AlertDialog.Builder(this)

        // The dialog is created first and then configured directly, which is why the setters are
        // called on alertDialog rather than on the builder.
        val alertDialog = builder.create()
        alertDialog.setIcon(R.drawable.ic_quit)


        val alertLayout = layoutInflater.inflate(R.layout.dialog_popup_end_ongoing_nav, null)
        val keep_data = alertLayout.findViewById<CheckBox>(R.id.checkbox_keep_data)
        // Points to the folder of this tour's destination inside the app directory.
        val dir =
            MediaHelper.getAppDirectory(getApplicationContext()).absolutePath + "/" + (mActiveTour!!.destination_id.toString() + "/")
        // The size is shown in whole megabytes with integer division. Example: 5,500,000 bytes /
        // 1024 / 1024 gives 5.
        val size = MediaHelper.getFolderSize(File(dir))
        val data_size: String =
            (keep_data.text.toString() + " (" + (size / 1024 / 1024) + "mo)")


        // At the last nav (next == 0) the dialog offers to finish the tour; otherwise it warns
        // that stopping is final.
        if (mActiveNav != null) {
            if (mActiveNav!!.next == 0) {
                alertDialog.setTitle(getString(R.string.popup_title_finished_tour))
                alertDialog.setMessage(getString(R.string.popup_message_finished_tour))
            } else {
                alertDialog.setTitle(getString(R.string.title_stop_tour))
                alertDialog.setMessage("Êtes-vous sûr(e)s de vouloir arrêter définitivement la balade ?\nVous ne pourrez peut-être pas la reprendre ultérieurement.")
            }
        } else {
            alertDialog.setTitle(getString(R.string.title_stop_tour))
            alertDialog.setMessage("Êtes-vous sûr(e)s de vouloir arrêter définitivement la balade ?\nVous ne pourrez peut-être pas la reprendre ultérieurement.")
        }

        alertDialog.setView(alertLayout)
        keep_data.setText(data_size)
        // The checkbox shows the inverse of keep_data_on_phone. Checked means the data will not be
        // kept, so StopActiveTour deletes it.
        keep_data.setChecked(!mSP.getBoolean("keep_data_on_phone", false))

        // The choice is saved before StopActiveTour runs, because StopActiveTour reads
        // keep_data_on_phone to decide on deletion.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(android.R.string.ok)
        ) { dialog: DialogInterface, _: Int ->
            mSP.edit().putBoolean("keep_data_on_phone", !keep_data.isChecked)
                .apply()
            dialog.dismiss()
            StopActiveTour()
        }

        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(android.R.string.cancel)
        ) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    protected fun StopActiveTour() {
        // Deletes the destination's downloaded data unless keep_data_on_phone is set; the default
        // is to delete.
        if (mSP.getBoolean("keep_data_on_phone", false) == false) {
            if (mActiveTour != null) {
                MediaHelper.deleteDestinationData(this, mActiveTour!!.destination_id)
            }
        }

        // Removes every tour key, so later launches find no active tour.
        mSP.edit()
            .remove("active_tour_id")
            .remove("active_tour_mode")
            .remove("current_nav_id")
            .remove("xp_id_in_range")
            .remove("show_termination_popup")
            .remove("has_cardboard")
            .apply()

        // With no tour, MainActivity is started instead of the summary.
        if (mActiveTour == null) {
            // finishAffinity closes this task's activities before returning to the main screen.
            LOG.info("Error : activeNav or activeTour is invalid")
            startActivity(Intent(this, MainActivity::class.java))
            finishAffinity() //finishing all previous activities if finish
            return
        }

        // Stays 0 when no session exists, and the summary still receives it.
        var tour_session_id: Int = 0
        val session = mUserDatabase.tourSessionDao().getLastByTourId(mActiveTour?.id ?: 0)
        if (session != null) {
            tour_session_id = session.id ?: 0
            session.putData("current_datetime", DeviceUtils.getCurrentDatetime())
            session.putData("stop_datetime", DeviceUtils.getCurrentDatetime())
            session.putData("current_battery_level", DeviceUtils.getBatteryLevel(this))
            session.putData("stop_battery_level", DeviceUtils.getBatteryLevel(this))

            // As in onCreate, progression is only raised.
            if (session.getData("progression") != null) {
                if (mProgression > session.getData("progression") as Int)
                    session.putData("progression", mProgression)
            }

            if (mSP.getBoolean("developer_mode", false))
                session.putData("is_developer", true)

            // Reaching the last nav, or having no active nav, marks the session finished at 100
            // percent.
            if (mActiveNav != null) {
                if (mActiveNav!!.next == 0) {
                    session.putData("is_finished", true)
                    session.putData("progression", 100)
                }
            } else {
                session.putData("is_finished", true)
                session.putData("progression", 100)
            }
            session.sync_state = false
            mUserDatabase.tourSessionDao().update(session)

            try {
                startService(Intent(this, CloudService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        } else {
            Toast.makeText(this, "Session not found", Toast.LENGTH_SHORT).show()
        }

        // NEW_TASK with CLEAR_TOP opens the summary. finish() then ends this screen.
        startActivity(
            Intent(
                this, SummaryActivity::class.java
            )
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .putExtra("tour_session_id", tour_session_id)
        )

        finish()
    }

    /**
     * Starts scanning at once if fine location is already granted. Otherwise it registers a denial
     * handler and requests the permission, and starts scanning from the grant callback.
     */
    private fun askPermissionsForBeacon() {
        mPermissionHelper =
            PermissionHelper(this, arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION), 100)
        // Passing this check returns without registering any callback.
        if (mPermissionHelper!!.checkSelfPermission(arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION))) {
            startBeaconManager()
            return
        }

        // A permanent denial shows a message and opens the app's settings page; a normal denial is
        // only logged.
        mPermissionHelper?.denied { isPermanentlyDenied ->
            if (isPermanentlyDenied) {
                LOG.warning("onPermissionDeniedBySystem() called")
                Toast.makeText(
                    this,
                    "Vous devez autoriser les permissions pour que l'application fonctionne correctement",
                    Toast.LENGTH_SHORT
                ).show()
                mPermissionHelper?.openAppDetailsActivity()
            } else {
                LOG.warning("onPermissionDenied() called")
            }
        }

        // Scanning starts only if fine location is among the granted permissions.
        mPermissionHelper?.requestIndividual { grantedPermission ->
            LOG.info("onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(
                ",",
                grantedPermission
            ) + "]")
            if (grantedPermission.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                startBeaconManager()
            }
        }
    }

    /**
     * Configures and binds the beacon manager at most once while this activity is bound. Binding
     * later leads to onBeaconServiceConnect, which starts ranging.
     */
    private fun startBeaconManager() {
        LOG.info("startBeaconManager")
        if (mBeaconManager == null) {
            mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext())
        }

        // Layouts are added only while this activity is not bound.
        if (mBeaconManager != null && !mBeaconManager!!.isBound(this)) {
            // Six beacon layouts are registered in turn, so each of these formats is parsed.
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
            )
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15")
            )
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")
            )
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v")
            )
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v")
            )
            mBeaconManager!!.beaconParsers.add(
                BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
            )

            // Builds the notification for foreground scanning; tapping it opens this activity.
            val builder: Notification.Builder =
                Notification.Builder(this)
            builder.setSmallIcon(R.drawable.ic_logo_legendr)
            builder.setContentTitle(getString(R.string.scanning_for_beacon))
            builder.setPriority(Notification.PRIORITY_DEFAULT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setCategory(Notification.CATEGORY_NAVIGATION)
            }

            val intent = Intent(this, NavActivity::class.java)
            // FLAG_UPDATE_CURRENT updates the extras of an existing matching pending intent
            // instead of creating a new one.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentIntent(pendingIntent)

            // From Android O, notifications need a channel. This one uses the package name as its
            // id, low importance and no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    getPackageName(),
                    getString(R.string.scanning_for_beacon),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setSound(null, null)
                channel.setDescription("Legendr")
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel)
                }
                builder.setChannelId(channel.getId())
            }

            try {
                // Foreground scanning is enabled only while no consumer is bound. An
                // IllegalStateException from the call is caught and shown as a toast.
                if (mBeaconManager != null && !mBeaconManager!!.isAnyConsumerBound()) {
                    mBeaconManager!!.enableForegroundServiceScanning(builder.build(), 456)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Toast.makeText(
                    this,
                    getString(R.string.error_occurred) + " beacon background scanning failed",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // scan through the foreground service rather than scheduled scan jobs
            mBeaconManager?.setEnableScheduledScanJobs(false)

            // Scan periods of 2200 ms with no pause between them keep scanning continuous in both
            // foreground and background.
            mBeaconManager?.backgroundBetweenScanPeriod = 0
            mBeaconManager?.backgroundScanPeriod = 2200
            mBeaconManager?.foregroundBetweenScanPeriod = 0
            mBeaconManager?.foregroundScanPeriod = 2200

            // Binding delivers onBeaconServiceConnect once the scanning service is connected.
            mBeaconManager?.bind(this)

            // BluetoothMedic power-cycles Bluetooth when scans fail and runs periodic scan tests.
            val btMedic: BluetoothMedic = BluetoothMedic.getInstance()
            btMedic.enablePowerCycleOnFailures(this)
            btMedic.enablePeriodicTests(this, BluetoothMedic.SCAN_TEST)

            mBeaconKeepalive = System.currentTimeMillis()
        } else {
            LOG.info("beacon manager is already bound !")
        }
    }

    /**
     * Stops ranging, drops all range notifiers and unbinds, then forgets the manager so the next
     * startBeaconManager fetches it again.
     */
    private fun stopBeaconManager() {
        LOG.info("stopBeaconManager")
        if (mBeaconManager != null) {
            if (mBeaconManager!!.isBound(this)) {
                try {
                    // The manager is bound only after onCreate has set mRegion, so the region is
                    // present here.
                    mBeaconManager!!.stopRangingBeaconsInRegion(mRegion!!)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }

            mBeaconManager!!.removeAllRangeNotifiers()

            if (mBeaconManager!!.isBound(this)) {
                mBeaconManager!!.unbind(this)
            }
        }

        // Cleared even when the manager was never bound.
        mBeaconManager = null
    }

/**
 * Runs after bind. It installs one range notifier, which looks in the reported beacons for the
 * beacon tied to a nav of the current segment, and starts ranging.
 */
override fun onBeaconServiceConnect() {
    LOG.info("onBeaconServiceConnect")

    if (mBeaconManager == null) {
        LOG.info("error : onBeaconServiceConnect with null mBeaconManager")
        return
    }

    // Old notifiers are removed first, so repeated connections do not stack callbacks.
    mBeaconManager!!.removeAllRangeNotifiers()

    // Each ranging cycle delivers the beacons seen in the region, possibly an empty collection.
    mBeaconManager?.addRangeNotifier { beacons, region ->
        LOG.info("didRangeBeaconsInRegion (beacons.size = " + beacons.size + ")")
        mBeaconKeepalive = System.currentTimeMillis()

        // The list is replaced before the checks below, so the getter reflects the latest scan
        // even when nothing else is done.
        mBeaconsInRange.clear()
        mBeaconsInRange.addAll(beacons)

        // The database is checked before any lookup.
        if (!mTourDatabase.isOpen) {
            LOG.info("didRangeBeaconsInRegion call with not available database... exiting function")
            return@addRangeNotifier
        }

        // After the xp is marked in range, ranging continues but only updates the beacon list.
        if (mIsTargetInRange) {
            LOG.info("target already in range. No need to scan.")
            return@addRangeNotifier
        }

        // Walk the navs of the segment up to the next one that has an xp.
        var nav = mActiveNav
        // Walks forward from the active nav and checks each nav whose location is tagged "beacon"
        // and has a UUID. The walk ends after the last nav, or just before a following nav that
        // carries an xp.
        while (nav != null) {
            if (nav.location_id != null && nav.location_id != 0) {
                var loc = mTourDatabase.locationDao().getById(nav.location_id ?: 0)
                if (loc != null) {
                    val tags = loc.modeTags
                    if ((loc.beacon_uuid != null) && (tags.contains("beacon"))) {
                        LOG.info("Looking for beacon uuid : " + loc.beacon_uuid)
                        for (beacon in beacons) {
                            // Compares the UUIDs ignoring case and dashes. Example: "AB12-CD34"
                            // and "ab12cd34" match.
                            if (loc.beacon_uuid!!.lowercase().replace("-", "") == beacon.id1.toString().lowercase().replace("-", "")) {
                                LOG.info("found beacon : " + beacon.id1.toString().lowercase().replace("-", "") + " !")
                                // Records the distance of the matched nav. next() still steps from
                                // the active nav, one position at a time.
                                storeVerifiedTravelledDistance(nav)
                                next_and_recreate()
                                DeviceUtils.vibrate(this, 400)
                                if (mSP.getBoolean("alertsound", true)) {
                                    try {
                                        startService(
                                            Intent(this, BackgroundSoundService::class.java)
                                                .putExtra("sound_id", R.raw.alert)
                                        )
                                    } catch (e: IllegalStateException) {
                                        e.printStackTrace()
                                    }
                                }
                                return@addRangeNotifier
                            }
                        }
                    }
                }
            }
            // A nav with next == 0 ends the walk.
            if (nav.next == 0) {
                return@addRangeNotifier
            }
            nav = mTourDatabase.navDao().getById(nav.next)
            // The walk stops before a nav that carries an xp, so that nav's beacon is checked only
            // when it is the active nav.
            if (nav?.xp_id != null) {
                break
            }
        }
    }

    try {
        // Ranging covers mRegion, which matches every beacon.
        mBeaconManager?.startRangingBeaconsInRegion(mRegion!!)
    } catch (e: RemoteException) {
        e.printStackTrace()
    }
}


    //Location
    fun showSnackbarLocation() {
        // The snackbar stays until dismissed. Its action asks for GPS again without handling the
        // result, so a refusal comes back through onActivityResult.
        LOG.info("showSnackbarLocation")
        val mySnackbar: Snackbar = Snackbar.make(
            findViewById(R.id.flContent),
            "La localisation est requise",
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(getString(R.string.enable)) { view -> GpsUtils(this).turnGPSOn { } }
        // Setting the elevation to 0 removes the snackbar's shadow.
        mySnackbar.view.setElevation(0F)
        mySnackbar.show()
    }

    //Location
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LOG.info(
            "onActivityResult : requestCode (" + requestCode + ") resultCode (" + resultCode + ")"
        )
        when (requestCode) {
            // A non-OK result for the GPS request shows the location snackbar again. Other results go
            // to the default handling.
            GpsUtils.GPS_REQUEST -> if (resultCode == Activity.RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data)
            } else
                showSnackbarLocation()

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    //Location
    fun askPermissionsForLocation() {
        // The caller has already found the permission missing, so this method requests it without
        // checking first. Unlike the beacon variant, a permanent denial does not open the settings
        // page.
        LOG.info("askPermissionsForLocation")

        mPermissionHelper =
            PermissionHelper(this, arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION), 100)
        mPermissionHelper?.denied { isPermanentlyDenied ->
            if (isPermanentlyDenied) {
                LOG.warning("onPermissionDeniedBySystem() called")
                Toast.makeText(
                    this,
                    "Vous devez autoriser les permissions pour que l'application fonctionne correctement",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                LOG.warning("onPermissionDenied() called")
            }
        }

        mPermissionHelper?.requestIndividual { grantedPermission ->
            LOG.info("onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(
                ",",
                grantedPermission
            ) + "]")
            if (grantedPermission.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Updates are requested only if setupGPS built the request and callback.
                    if (mFusedLocationClient != null && mLocationRequest != null && mLocationCallback != null)
                        mFusedLocationClient!!.requestLocationUpdates(
                            mLocationRequest!!,
                            mLocationCallback!!,
                            null /* Looper */
                        )
                    // The recreate makes onCreate run setupGPS and the beacon setup again now that
                    // permission is held.
                    runOnUiThread { recreate() }
                }
            }
        }
    }

    // Forwards permission results to the PermissionHelper.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (mPermissionHelper != null) {
            mPermissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Back from the instructions fragment sends the task to the background. Back from any other
     * tab returns to instructions and selects that tab.
     */
    override fun onBackPressed() {
        LOG.info("onBackPressed")
        var navInstructionFragment =
            supportFragmentManager.findFragmentByTag("NavInstructionFragment") as NavInstructionFragment?
        if ((navInstructionFragment != null) && (navInstructionFragment.isVisible)) {
            // The activity keeps running, so scanning and location updates continue.
            moveTaskToBack(true) //For now, pressing back button also make the app put in background.
        } else {
            // The same tag is used as in onCreate, so the visibility check above can find this
            // fragment later.
            supportFragmentManager.beginTransaction()
                .replace(R.id.flContent, NavInstructionFragment(), "NavInstructionFragment")
                .commit()
            val bottomNavigationView =
                findViewById<BottomNavigationView>(R.id.bottom_navigation)
            bottomNavigationView?.setSelectedItemId(R.id.nav_menu_item_instructions)
        }
    }

    /**
     * Runs on every recreate as well, so beacon ranging and location updates are released here and
     * started again by the next onCreate.
     */
    override fun onDestroy() {
        LOG.info("onDestroy")
        stopBeaconManager()
        if (mFusedLocationClient != null) {
            if (mLocationCallback != null && mFusedLocationClient != null) mFusedLocationClient!!.removeLocationUpdates(
                mLocationCallback!!
            )
        }
        mFusedLocationClient = null
        super.onDestroy()
    }

    /**
     * Entry of the verified travelled distances array. Gson writes both fields by name, including
     * the private distance, and toString formats an entry for logs.
     */
    class NavDistance(val nav_id: Int, private val distance: Int) {
        override fun toString(): String {
            return "[nav_id: $nav_id, distance: $distance]"
        }
    }

}
