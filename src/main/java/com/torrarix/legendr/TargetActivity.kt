/*
 * Runs the screen for the active tour. It loads the active tour and its targets from the tour
 * database, decides which targets are seen or locked, and shows a list, map, stats or settings
 * fragment in the content frame. Two sensor paths change the same targets list: a fused GPS
 * callback that writes distances into proximity and unlocks targets within range, and an AltBeacon
 * range notifier that marks targets whose beacon is heard. Both paths end in onTargetListChange,
 * which recomputes seen state and progression, writes progression into the latest tour session,
 * reorders targets and refreshes the list fragment. Help, reset and stop dialogs act on the same
 * tour session and shared preferences.
 */
package com.torrarix.legendr

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.Toast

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
import com.master.permissionhelper.PermissionHelper
import com.torrarix.legendr.entities.tour.Location as TourLocation
import com.torrarix.legendr.entities.tour.Target
import com.torrarix.legendr.entities.tour.Tour
import com.torrarix.legendr.network.CloudService

import java.io.File

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Region
import org.altbeacon.bluetooth.BluetoothMedic

/**
 * Implements BeaconConsumer so the AltBeacon manager can bind to it; binding leads to
 * onBeaconServiceConnect, where ranging starts.
 */
class TargetActivity : FragmentActivity(), BeaconConsumer {
    private val log by logger()

    /**
     * Default shared preferences hold the active tour id and user choices such as alertsound,
     * developer_mode and keep_data_on_phone; StopActiveTour removes the tour keys.
     */
    private val mSP: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
    }

    private val mUserDatabase: UserDatabase by lazy {
        UserDatabase.getInstance(applicationContext)
    }

    val mTourDatabase: TourDatabase by lazy {
        TourDatabase.getInstance(applicationContext)
    }

    private var mPermissionHelper: PermissionHelper? = null
    /**
     * Built in onCreate with all identifiers null, which the AltBeacon library treats as matching
     * any beacon; it is used both to start and to stop ranging.
     */
    private var mRegion: Region? = null
    private var mBeaconManager: BeaconManager? = null
    /**
     * Set to the current time when beacon scanning starts and on every ranging callback.
     */
    private var mBeaconKeepalive = System.currentTimeMillis()
    /**
     * Cleared and refilled on every ranging callback, so it holds only the beacons of the latest
     * scan cycle.
     */
    private val mBeaconsInRange = ArrayList<Beacon>()

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    /**
     * Starts as a Location at latitude and longitude 0 and is replaced by the first fix of each
     * GPS callback.
     */
    var currentUserLocation: Location = Location("dummy")

    /**
     * Set in onCreate from the targets' locations. No target having a location hides the map tab,
     * a beacon location starts beacon scanning, and a location with coordinates starts GPS.
     */
    private var mAllTargetsHasNoLocation = false
    private var mAtLeastOneTargetLocationHasBeacon = false
    private var mAtLeastOneTargetLocationsHasCoordinates = false

    private var mPastTargetUnlocked = 0 // use to detect a new unlocked destination to play sound

    /**
     * The option list is built at runtime, so an option's index shifts when the call entry is
     * absent; the click handler therefore matches the chosen label text instead of its position.
     */
    fun showHelp() {
        val optionsList = ArrayList<CharSequence>()
        optionsList.add(getString(R.string.contact_us))
        if (activeTour?.help_phone.isNullOrEmpty().not()) {
            // only offer a call when the tour has a help phone number
            optionsList.add(getString(R.string.call_reception))
        }
        optionsList.add(getString(R.string.restart_button))
        optionsList.add(getString(R.string.title_stop_tour))
        val helpOptions = optionsList.toTypedArray()

        val builder = android.app.AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_help)
        builder.setTitle(R.string.how_can_i_help)
        builder.setItems(helpOptions) { _, item ->
            when (helpOptions[item].toString()) {
                // With no active tour, the support mail carries tour id 0.
                getString(R.string.contact_us) -> sendSupportEmail(activeTour?.id?:0)
                getString(R.string.call_reception) -> {
                    // ACTION_DIAL only prefills the number in the dialer; the user still places
                    // the call.
                    val number = activeTour?.help_phone?: ""
                    val call = Uri.fromParts("tel", number, null)
                    startActivity(Intent(Intent.ACTION_DIAL, call))
                }
                getString(R.string.restart_button) -> ResetActiveTourWithConfirmation()
                getString(R.string.title_stop_tour) -> StopActiveTourWithConfirmation()

                else -> {
                    Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show()
                }
            }
        }
        builder.show()
    }

    /**
     * Percentage of targets seen, from 0 to 100, recomputed by refreshProgression; it gates the
     * stats tab and the is_finished flag.
     */
    var progression = 0
        private set
    var activeTour: Tour? = null
        private set
    /**
     * Readable from outside but writable only here; onTargetListChange clears and refills the same
     * list object rather than replacing it.
     */
    var targets: MutableList<Target> = ArrayList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.info("onCreate")

        setContentView(R.layout.target_activity)

        // Setup the toolbar
        setActionBar(findViewById(R.id.toolbar))
        actionBar?.setDisplayHomeAsUpEnabled(false)

        // Get active tour and his targets
        val activeTourId = mSP.getInt("active_tour_id", 0)
        activeTour = mTourDatabase.tourDao().getById(activeTourId)
        if (activeTourId != 0) {
            targets = mTourDatabase.targetDao().getAllByTourId(activeTourId).toMutableList()
        }

        // Seen/Lock and request beacon/GPS sensor
        mAllTargetsHasNoLocation = true
        // Each target starts locked when it has a location; the location's mode can unlock it, and
        // having been seen unlocks it regardless.
        targets.forEach { target: Target ->
            // a target is seen when an XP session exists for its xp
            target.seen = target.xp_id != null && mUserDatabase.xpSessionDao().getLastByXpId(target.xp_id?:0) != null
            // default lock if has location
            if (target.location_id != null) {
                mAllTargetsHasNoLocation = false
                target.locked = true
                val tl: TourLocation? = mTourDatabase.locationDao().getById(target.location_id?:0)
                if (tl != null) {
                    val modes = tl.modeTags
                    // Beacon scanning is needed only when a location has a beacon uuid and also
                    // carries the beacon tag.
                    if (!mAtLeastOneTargetLocationHasBeacon && tl.beacon_uuid != null && modes.contains("beacon"))
                        mAtLeastOneTargetLocationHasBeacon = true
                    // An empty mode string or the free tag leaves the target open without any
                    // sensor check.
                    if (tl.mode!!.isEmpty() || modes.contains("free"))
                        target.locked = false
                    if (tl.latitude != null && tl.longitude != null)
                        mAtLeastOneTargetLocationsHasCoordinates = true
                }
            }

            // seen targets are unlocked
            if (target.seen) target.locked = false
        }
        // Called once here so that progression is known before the bottom bar decides whether to
        // show the stats tab, and before the first list is drawn.
        onTargetListChange()

        // set background
        if (BuildConfig.FLAVOR == "seineeure") {
            val frameLayout = findViewById<View>(R.id.flContent)
            if (frameLayout!= null)
                frameLayout.setBackgroundResource(R.drawable.custom_background)
        }


        // Setup the bottom bar
        setupBottomNavigationBar()

        // ask for location and start beacon and/or GPS listener
        GpsUtils(this).turnGPSOn{ isGPSEnable: Boolean ->
            if (!isGPSEnable) showSnackbarLocation()
        }

        if (mAtLeastOneTargetLocationHasBeacon) {
            mRegion = Region("beacon_region_1",null, null, null)

            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Bluetooth is switched on when the device has an adapter that is off, so beacon
            // scanning can run.
            if (adapter != null && !adapter.isEnabled) {
                adapter.enable()
            }

            mBeaconManager = BeaconManager.getInstanceForApplication(applicationContext)
            // Scanning starts from askPermissionsForBeacon once location permission is held,
            // either at once or after the request is granted.
            askPermissionsForBeacon()
            mBeaconKeepalive = System.currentTimeMillis()
        }

        // GPS updates run only when at least one target location has both latitude and longitude.
        if (mAtLeastOneTargetLocationsHasCoordinates)
            startGPSListener()

        // Start to show the list on first spawn
        supportFragmentManager.beginTransaction().replace(R.id.flContent, TargetListFragment(), "TargetListFragment").commit()

        // Only with a connection is the latest session written again here and the cloud service
        // started; onTargetListChange above has already stored progression in it.
        if (DetectConnection.checkInternetConnection(this)) {
            val lastSession = if (activeTour == null) null else mUserDatabase.tourSessionDao().getLastByTourId(activeTour?.id?:0)
            if (lastSession != null) {
                lastSession.putData("progression", progression)
                if (progression == 100)
                    lastSession.putData("is_finished", true)
                lastSession.sync_state = false
                mUserDatabase.tourSessionDao().update(lastSession)
            }

            // startService can throw IllegalStateException when the app may not start services,
            // for example from the background on newer Android; the error is only printed.
            try {
                startService(Intent(this, CloudService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Counts seen targets and keeps the integer part of their percentage: 3 seen of 8 gives 300 /
     * 8 = 37.5, stored as 37. With no targets the division is 0 / 0, a NaN that toInt turns into
     * 0.
     */
    private fun refreshProgression() {
        log.info("refreshProgression")
        var seen = 0
        targets.forEach { target: Target ->
            seen += if (target.seen) 1 else 0
        }
        progression = ((seen.toFloat() * 100) / targets.size).toInt()
        log.info("progression is $progression")
    }

    /**
     * Writes time, battery level, progression and the finished flag into the latest session of the
     * active tour, marks it unsynced and starts CloudService. Nothing happens when there is no
     * active tour or no session.
     */
    private fun updateTourSessionProgression() {
        log.info("updateTourSessionProgression")
        if (activeTour == null) {
            return
        }
        val lastSession = mUserDatabase.tourSessionDao().getLastByTourId(activeTour?.id?:0)
        if (lastSession != null) {
            lastSession.putData("current_datetime", DeviceUtils.getCurrentDatetime())
            lastSession.putData("current_battery_level", DeviceUtils.getBatteryLevel(this))
            if (mSP.getBoolean("developer_mode", false))
                // The developer flag is only added by this method, never removed.
                lastSession.putData("is_developer", true)

            lastSession.putData("progression", progression)
            if (progression == 100)
                // Because progression is truncated, it reaches 100 only when every target is seen
                // for ordinary target counts.
                lastSession.putData("is_finished", true)

            lastSession.sync_state = false
            mUserDatabase.tourSessionDao().update(lastSession)

            try {
                startService(Intent(this, CloudService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Central refresh, reached from onCreate, the GPS callback and the beacon notifier. It rereads
     * XP sessions for unseen targets, unlocks seen ones, counts unlocked targets and saves
     * progression. It then rebuilds the list in display order and tells the list fragment to
     * redraw.
     */
    fun onTargetListChange() {
        log.info("onTargetListChange")

        var isNewDiscover = false
        var totalUnlocked = 0
        targets.forEach { target: Target ->
            // a target is seen when an XP session exists for its xp
            if (!target.seen) {
                // Only unseen targets query the XP session table, so a target once seen stays seen
                // for the life of this activity.
                target.seen = target.xp_id != null && mUserDatabase.xpSessionDao().getLastByXpId(target.xp_id?:0) != null
            }
            if (target.seen)
                target.locked = false

            // detect a new unlocked destination to play sound
            if (!target.locked) {
                totalUnlocked++
            }
        }
        refreshProgression()
        updateTourSessionProgression()
        // mPastTargetUnlocked only ever rises. Going from 2 to 3 unlocked targets triggers the
        // alert and stores 3. A drop back to 2 triggers nothing and keeps 3, so relocking and
        // unlocking the same target gives no alert until the count passes 3.
        if (mPastTargetUnlocked < totalUnlocked) {
            isNewDiscover = true
        }
        if (isNewDiscover) {
            mPastTargetUnlocked = totalUnlocked
        }

        // Despite the names, the first bucket holds unseen targets without a location, the second
        // holds seen ones without a location, and the third holds every target with a location,
        // seen or not.
        val unlocked = ArrayList<Target>()
        val seen_free = ArrayList<Target>()
        val seen_location = ArrayList<Target>()

        targets.forEach { target: Target ->
            if (target.location_id == null && !target.seen)
                unlocked.add(target)
            else if (target.location_id == null && target.seen)
                seen_free.add(target)
            else if (target.location_id != null) {
                seen_location.add(target)
            } else {
                log.warning("Error, we're losing targets")
            }
        }
        // Final order is unseen location-free targets by id, then located targets nearest first,
        // then seen location-free targets by id. Beacon hits have proximity -1, so they sort ahead
        // of any GPS distance.
        unlocked.sortBy { it.id }
        seen_location.sortBy { it.proximity }
        seen_free.sortBy { it.id }
        // The list is cleared and refilled in place, so anything holding a reference to targets
        // sees the new order.
        targets.clear()
        targets.addAll(unlocked)
        targets.addAll(seen_location)
        targets.addAll(seen_free)

        // if play sound alert + vibration
        if (isNewDiscover) {
            // Vibration always accompanies a new unlock. The sound is skipped only when the
            // alertsound preference is false, and it defaults to on.
            DeviceUtils.vibrate(this, 400)
            if (mSP.getBoolean("alertsound", true)) {
                try {
                    startService(Intent(this, BackgroundSoundService::class.java).putExtra("sound_id", R.raw.alert))
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }

        // The fragment is looked up by tag and is null when another tab is showing, in which case
        // nothing is redrawn.
        val targetListFragment = supportFragmentManager.findFragmentByTag("TargetListFragment") as TargetListFragment?
        if (targetListFragment != null) {
            targetListFragment.refreshList()
        }
    }

    /**
     * Builds a high-accuracy request every 7 seconds, accepting updates as often as every 5, and a
     * callback that turns the first fix into a distance for each target. Updates start only when
     * fine or coarse location is granted; otherwise permission is requested and, on a grant, the
     * activity is recreated.
     */
    private fun startGPSListener() {
        log.info("startGPSListener")
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        mLocationRequest?.interval = 7000
        mLocationRequest?.fastestInterval = 5000
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                log.info("onLocationResult")
                if (locationResult.locations.size == 0) {
                    return
                }
                // Only the first location of a batch is used.
                currentUserLocation = locationResult.locations[0]
                log.info("lat : ${currentUserLocation.latitude} long : ${currentUserLocation.longitude}")
                var listChanged = false
                targets.forEach { target: Target ->
                    if (target.location_id == null) {
                        return@forEach
                    }
                    val tl: TourLocation? = mTourDatabase.locationDao().getById(target.location_id!!)
                    if (tl == null) {
                        return@forEach
                    }
                    val targetLocation = Location(target.id.toString())
                    val modes = tl.modeTags
                    // Targets currently marked in beacon range (negative proximity) on a beacon
                    // location keep that mark, and targets without coordinates are skipped.
                    if (target.proximity < 0 && modes.contains("beacon")
                        || (tl.latitude == null || tl.longitude == null))
                        return@forEach
                    // Coordinates pass through Float before use, so they carry single precision.
                    targetLocation.latitude = tl.latitude!!.toFloat().toDouble()
                    targetLocation.longitude = tl.longitude!!.toFloat().toDouble()

                    val previousProximity = target.proximity
                    // distanceTo returns meters, rounded here to whole meters.
                    target.proximity = Math.round(currentUserLocation.distanceTo(targetLocation))
                    // Only refresh when the proximity changed by more than 1%
                    if ((kotlin.math.abs(target.proximity - previousProximity).toFloat() / target.proximity) > 0.01f)
                        listChanged = true

                    // set the lock
                    if (modes.contains("location")) {
                        // In location mode a target unlocks within tl.range meters, or 0 when
                        // range is null. It relocks when the user walks out of range unless it was
                        // already seen.
                        if (target.proximity <= (tl.range?:0)) {
                            if (target.locked) {
                                target.locked = false
                                listChanged = true
                            }
                        } else if (!target.seen && !target.locked) {
                            target.locked = true
                            listChanged = true
                        }
                    }
                    // Free mode overrides the range result, but on its own it does not mark the
                    // list as changed.
                    if (modes.contains("free")) {
                        target.locked = false
                    }
                }

                if (listChanged) {
                    log.info("onTargetListChange called by GPS listener")
                    onTargetListChange()
                }
            }
        }

        // Either fine or coarse permission is enough to request updates.
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askPermissionsForLocation()
        } else {
            if (mFusedLocationClient != null && mLocationRequest != null && mLocationCallback != null)
                mFusedLocationClient?.requestLocationUpdates(mLocationRequest!!, mLocationCallback!!, null)
        }
    }

    /**
     * Returns true for every item, including ones not matched here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.top_action_menu_quit) {
            StopActiveTourWithConfirmation()
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    /**
     * To contact LEGENDR support when you have a problem
     * @param tour_id the tour id you have a problem
     */
    private fun sendSupportEmail(tour_id: Int) {
        // The mail body embeds the tour id after a fixed prefix, and the chooser lets the user
        // pick the mail app.
        val intent = Intent(Intent.ACTION_SEND)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.type = "vnd.android.cursor.item/email"

        // recipient
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@support.example"))
        // subject
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            "[LEGENDR] Demande d'information"
        )
        // body
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "Bonjour,\n    \n    " +
                    "Informations générales : Balade H#$tour_id depuis l'application legendr version 2.65." +
                    "\n    \n    "
        )
        startActivity(Intent.createChooser(intent, "Send mail using..."))
    }

    /**
     * Each tab tap builds a new fragment instance and replaces the content frame under a fixed
     * tag. This must run after onTargetListChange in onCreate, because the stats tab depends on
     * progression and the map tab on mAllTargetsHasNoLocation.
     */
    fun setupBottomNavigationBar() {
        // Set OnNavigationItemSelectedListener
        val bottomMenu = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        bottomMenu.setOnNavigationItemSelectedListener { menuItem ->
            val itemId = menuItem.itemId
            if (itemId == R.id.target_menu_item_list) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, TargetListFragment(), "TargetListFragment").commit()
            } else if (itemId == R.id.target_menu_item_map) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, TargetMapFragment(), "TargetMapFragment").commit()
            } else if (itemId == R.id.target_menu_item_stats) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, TargetStatsFragment(), "TargetStatsFragment").commit()
            } else if (itemId == R.id.target_menu_item_profile) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, SettingsFragment(), "SettingsFragment").commit()
            }
            true
        }
        // The map tab is hidden only when no target has a location.
        val isMapVisible = !(mAllTargetsHasNoLocation && bottomMenu.menu.findItem(R.id.target_menu_item_map) != null)
        bottomMenu.menu.findItem(R.id.target_menu_item_map).isVisible = isMapVisible
        bottomMenu.menu.findItem(R.id.target_menu_item_map).isEnabled = isMapVisible
        // The stats tab appears once at least 15 percent of targets are seen. Its visibility is
        // set only here, so it does not change until this method runs again.
        val isStatsVisible = (progression >= 15 || bottomMenu.menu.findItem(R.id.target_menu_item_stats) == null)
        bottomMenu.menu.findItem(R.id.target_menu_item_stats).isVisible = isStatsVisible
        bottomMenu.menu.findItem(R.id.target_menu_item_stats).isEnabled = isStatsVisible
    }

    /**
     * The checkbox label gets the size of the destination's media folder, divided twice by 1024 to
     * give megabytes. The box starts checked unless the user chose to keep data last time. A
     * checked box means delete, so OK stores keep_data_on_phone as its inverse before
     * StopActiveTour reads it.
     */
    fun StopActiveTourWithConfirmation() {
        val dialog = AlertDialog.Builder(this).create()
        val dialogView: View = layoutInflater.inflate(R.layout.dialog_popup_end_ongoing_nav, null)
        val cbDelete = dialogView.findViewById<CheckBox>(R.id.checkbox_keep_data)
        dialog.setTitle(getString(R.string.title_stop_tour))
        dialog.setIcon(R.drawable.ic_quit)
        dialog.setMessage(getString(R.string.tour_exit_message_text))
        dialog.setView(dialogView)

        val destinationId = activeTour?.destination_id
        val destinationDirPath = MediaHelper.getAppDirectory(applicationContext).absolutePath + "/" + destinationId + "/"
        val size = MediaHelper.getFolderSize(File(destinationDirPath))
        cbDelete.text = cbDelete.text.toString() + " (" + (size / 1024) / 1024 + "mo)"
        cbDelete.isChecked = !mSP.getBoolean("keep_data_on_phone", false)

        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)
        ) { dialogInterface, i -> // delete data
            mSP.edit().putBoolean("keep_data_on_phone", !cbDelete.isChecked).apply()
            dialogInterface.dismiss()
            StopActiveTour()
        }

        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)
        ) { dialogInterface, i ->
            dialogInterface?.dismiss()
        }
        dialog.show()
    }

    /**
     * Ends the tour. It deletes the destination media unless data is kept, clears the active tour
     * keys, stamps stop time, battery level, progression and seen count into the last session,
     * then opens the home screen and finishes this activity.
     */
    private fun StopActiveTour() {
        if (!mSP.getBoolean("keep_data_on_phone", false)) {
            // skip when there is no active tour or its destination id is 0
            if (activeTour != null &&
                (activeTour?.destination_id == null || activeTour?.destination_id != 0)
            )
                MediaHelper.deleteDestinationData(this, activeTour?.destination_id)
        }

        // With active_tour_id removed, a later onCreate reads 0 and loads no targets.
        mSP.edit().remove("active_tour_id")
            .remove("active_tour_mode")
            .remove("current_nav_id")
            .remove("xp_id_in_range")
            .remove("show_termination_popup")
             .apply()

        mSP.edit().remove("has_cardboard").apply()
        val lastSession = mUserDatabase.tourSessionDao().getLastByTourId(activeTour?.id?:0)
        if (lastSession == null) {
            log.warning("Error finding the correct tour session")
        } else {
            lastSession.putData("current_datetime", DeviceUtils.getCurrentDatetime())
            lastSession.putData("stop_datetime", DeviceUtils.getCurrentDatetime())
            lastSession.putData("current_battery_level", DeviceUtils.getBatteryLevel(this))
            lastSession.putData("stop_battery_level", DeviceUtils.getBatteryLevel(this))

            lastSession.putData("progression", progression)
            if (mSP.getBoolean("developer_mode", false))
                lastSession.putData("is_developer", true)
            // Number of seen targets at the moment of stopping.
            lastSession.putData("target_completed_at_stop", targets.count { it.seen })

            if (progression == 100){
                lastSession.putData("is_finished", true)
            }

            lastSession.sync_state = false
            mUserDatabase.tourSessionDao().update(lastSession)
            try {
                startService(Intent(this, CloudService::class.java))
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        val mainIntent = Intent(this, HomeActivity::class.java)
        // CLEAR_TOP removes activities above an existing home activity, so back does not return to
        // this tour.
        mainIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        startActivity(mainIntent)
        finish()
    }

    /**
     * Deleting the XP sessions of every target and then recreating makes onCreate rebuild seen and
     * lock state from scratch, since seen is derived from those sessions.
     */
    private fun ResetActiveTourWithConfirmation() {
        log.info("ResetActiveTourWithConfirmation")

        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(getString(R.string.restart_button))
        dialog.setMessage(getString(R.string.reset_tour_msg))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)
        ) { dialogInterface, i -> // delete data
            targets.forEach { target: Target ->
                if (target.xp_id != null)
                    mUserDatabase.xpSessionDao().deleteByXPId(target.xp_id?:0)
                // TODO : seen, locked
            }
            dialogInterface.dismiss()

            recreate()
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)
        ) { dialogInterface, i ->
            dialogInterface?.dismiss()
        }
        dialog.show()
    }

    /**
     * Starts the beacon manager at once if location permission is already held, and requests it
     * otherwise. The result reaches the callback through onRequestPermissionsResult, which
     * forwards it to the helper. Request code 100 is shared with askPermissionsForLocation.
     */
    fun askPermissionsForBeacon() {
        log.info("askPermissionsForBeacon")
        mPermissionHelper = PermissionHelper(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), 100
        )
        if (mPermissionHelper?.checkSelfPermission(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) == true
        ) {
            startBeaconManager()
            return
        }
        mPermissionHelper?.request(object : PermissionHelper.PermissionCallback {
            override fun onPermissionGranted() {
                log.info("onPermissionGranted() called")
                startBeaconManager()
            }

            override fun onIndividualPermissionGranted(grantedPermission: Array<String>) {
                log.info("onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
            }

            override fun onPermissionDenied() {
                log.info("onPermissionDenied() called")
                Toast.makeText(applicationContext, R.string.location_required, Toast.LENGTH_LONG).show()
            }

            // When the system will no longer show the prompt, the user is also sent to the app
            // settings screen.
            override fun onPermissionDeniedBySystem() {
                log.info("onPermissionDeniedBySystem() called")
                onPermissionDenied()
                mPermissionHelper?.openAppDetailsActivity()
            }
        })
    }

    /**
     * Configures the shared beacon manager only when this activity is not yet bound, so a second
     * call does nothing but log.
     */
    private fun startBeaconManager() {
        log.info("startBeaconManager")
        if (mBeaconManager == null)
            mBeaconManager = BeaconManager.getInstanceForApplication(applicationContext)

        if (mBeaconManager != null && !mBeaconManager!!.isBound(this)) {
            // Six layouts are registered, so beacons in any of these formats show up in ranging
            // results.
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout(BeaconParser.ALTBEACON_LAYOUT))
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("s:0-1=fed8,m:2-2=00,p:3-3:-41,i:4-21v"))
            mBeaconManager?.beaconParsers?.add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))

            // The notification is shown while scanning runs as a foreground service, and tapping
            // it reopens this activity.
            val builder = Notification.Builder(this)
            builder.setSmallIcon(R.drawable.ic_logo_legendr)
            builder.setContentTitle(getString(R.string.scanning_for_beacon))
            builder.setPriority(Notification.PRIORITY_DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setCategory(Notification.CATEGORY_NAVIGATION)
            }
            val intent = Intent(this, TargetActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.setContentIntent(pendingIntent)
            // From Android O a notification needs a channel. This one is low importance, has no
            // sound, and is keyed by the package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    packageName,
                    getString(R.string.scanning_for_beacon),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setSound(null, null)
                channel.description = "Legendr"
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.createNotificationChannel(channel)
                builder.setChannelId(channel.id)
            }
            try {
                // Foreground scanning can only be enabled before any consumer is bound, hence the
                // check and the catch for IllegalStateException.
                if (mBeaconManager != null && !mBeaconManager!!.isAnyConsumerBound)
                    mBeaconManager?.enableForegroundServiceScanning(builder.build(), 456)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Toast.makeText(
                    this,
                    getString(R.string.error_occurred) + " beacon background scanning failed",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            // Scheduled jobs are off and the between-scan periods are 0, so scanning runs back to
            // back in 2200 ms cycles in both foreground and background.
            mBeaconManager?.setEnableScheduledScanJobs(false)
            mBeaconManager?.backgroundBetweenScanPeriod = 0
            mBeaconManager?.backgroundScanPeriod = 2200
            mBeaconManager?.foregroundBetweenScanPeriod = 0
            mBeaconManager?.foregroundScanPeriod = 2200
            // Binding leads to onBeaconServiceConnect, where the range notifier is installed and
            // ranging starts.
            mBeaconManager?.bind(this)

            val bluetoothMedic: BluetoothMedic = BluetoothMedic.getInstance()
            // BluetoothMedic power-cycles Bluetooth when scans fail and also runs periodic tests.
            bluetoothMedic.enablePowerCycleOnFailures(this)
            bluetoothMedic.enablePeriodicTests(this, 1)

            mBeaconKeepalive = System.currentTimeMillis()
        } else {
            log.info("beacon manager is already bound !")
        }
    }

    /**
     * Stops ranging, drops notifiers and unbinds, in that order, then clears the reference so the
     * next startBeaconManager fetches the instance again.
     */
    private fun stopBeaconManager() {
        log.info("stopping beacon manager")
        if (mBeaconManager == null)
            return

        if (mBeaconManager!!.isBound(this)) {
            try {
                mBeaconManager?.stopRangingBeaconsInRegion(mRegion!!)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        mBeaconManager?.removeAllRangeNotifiers()
        if (mBeaconManager!!.isBound(this)) {
            mBeaconManager?.unbind(this)
        }

        mBeaconManager = null
    }

    /**
     * Notifiers are cleared first so that a reconnect does not stack a second notifier on the same
     * manager.
     */
    override fun onBeaconServiceConnect() {
        log.info("onBeaconServiceConnect")
        if (mBeaconManager == null) {
            log.warning("error : onBeaconServiceConnect with null mBeaconManager")
            return
        }
        mBeaconManager?.removeAllRangeNotifiers()
        mBeaconManager?.addRangeNotifier { beacons, _ ->
            log.info("didRangeBeaconsInRegion (beacons.size = ${beacons.size})")
            mBeaconKeepalive = System.currentTimeMillis()
            var listChanged = false
            mBeaconsInRange.clear()
            mBeaconsInRange.addAll(beacons)
            targets.forEach { target: Target ->
                if (target.location_id == null) {
                    return@forEach
                }
                val tl = mTourDatabase.locationDao().getById(target.location_id?:0) ?: return@forEach
                // Each scan resets a beacon mark of -1 to 0, so a target stays marked only while
                // its beacon is heard in the latest cycle; the GPS callback then measures it
                // again.
                if (target.proximity == -1)
                    target.proximity = 0
                // set in proximity if one of the beacon in range matches this target
                beacons.forEach { beacon: Beacon ->
                    if (tl.modeTags.contains("beacon") && tl.beacon_uuid != null
                        && tl.beacon_uuid?.lowercase()?.replace("-", "") == beacon.id1.toString().lowercase().replace("-", "")
                    ) {
                        // -1 marks the target as in beacon range. A match unlocks the target, and
                        // losing the beacon does not relock it in this notifier.
                        target.proximity = -1
                        if (target.locked) {
                            target.locked = false
                            listChanged = true
                        }
                        // This return ends only the current beacon's iteration; the remaining
                        // beacons are still checked.
                        return@forEach
                    }
                }
            }
            if (listChanged) {
                log.info("onTargetListChange called by beacon listener")
                onTargetListChange()
            }
        }

        try {
            // Ranging uses mRegion, which onCreate sets before it creates any beacon manager.
            mBeaconManager?.startRangingBeaconsInRegion(mRegion!!)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * The snackbar stays until dismissed, and its action asks again to turn GPS on, ignoring the
     * answer.
     */
    fun showSnackbarLocation() {
        log.info("showSnackbarLocation")
        val snackbar = Snackbar.make(
            findViewById(R.id.flContent),
            getString(R.string.location_required),
            Snackbar.LENGTH_INDEFINITE
        )
            .setAction(
                getString(R.string.enable)
            ) { GpsUtils(this).turnGPSOn{} }
        snackbar.view.elevation = 0f
        snackbar.show()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // GpsUtils.GPS_REQUEST is the request code checked for the GPS settings dialog; refusing it shows the
        // location snackbar again.
        if (requestCode == GpsUtils.GPS_REQUEST && resultCode != RESULT_OK) { // GPS dialog ask
            showSnackbarLocation()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Reached when startGPSListener lacks permission. On a grant it requests updates and recreates
     * the activity, so onCreate runs again with permission in place; recreation passes through
     * onDestroy, which removes these updates again.
     */
    fun askPermissionsForLocation() {
        log.info("askPermissionsForLocation")
        mPermissionHelper = PermissionHelper(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), 100
        )
        mPermissionHelper?.request(object : PermissionHelper.PermissionCallback {
            @SuppressLint("MissingPermission")
            override fun onPermissionGranted() {
                log.info("onPermissionGranted() called")
                if (mFusedLocationClient != null && mLocationRequest != null && mLocationCallback != null)
                    mFusedLocationClient?.requestLocationUpdates(mLocationRequest!!, mLocationCallback!!, null)
                runOnUiThread { this@TargetActivity.recreate() }
            }

            override fun onIndividualPermissionGranted(grantedPermission: Array<String>) {
                log.info("onIndividualPermissionGranted() called with: grantedPermission = [" + TextUtils.join(",", grantedPermission) + "]")
            }

            override fun onPermissionDenied() {
                log.info("onPermissionDenied() called")
                Toast.makeText(applicationContext, R.string.location_required, Toast.LENGTH_LONG).show()
            }

            override fun onPermissionDeniedBySystem() {
                log.info("onPermissionDeniedBySystem() called")
                onPermissionDenied()
                mPermissionHelper?.openAppDetailsActivity()
            }
        })
    }

    /**
     * Forwards results to the helper created by the most recent ask method, which dispatches them
     * to that method's callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // on the list the app goes to background, elsewhere it goes back to the list
        val targetListFragment = supportFragmentManager.findFragmentByTag("TargetListFragment") as TargetListFragment?

        if (targetListFragment != null && targetListFragment.isVisible) {
            moveTaskToBack(true)
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.flContent, TargetListFragment(), "TargetListFragment").commit()
            val bottomMenu = findViewById<BottomNavigationView>(R.id.bottom_navigation)
            if (bottomMenu != null) {
                bottomMenu.selectedItemId = R.id.target_menu_item_list
            }
        }
    }

    /**
     * Clears the client so that a later start builds a new one.
     */
    private fun stopGPSListener() {
        log.info("stopGPSListener")
        if (mFusedLocationClient != null && mLocationCallback != null)
            mFusedLocationClient?.removeLocationUpdates(mLocationCallback!!)
        mFusedLocationClient = null
    }

    /**
     * Both sensor paths are stopped on every destroy, including the recreate calls used by reset
     * and by a location permission grant.
     */
    override fun onDestroy() {
        log.info("onDestroy")
        stopBeaconManager()
        stopGPSListener()
        super.onDestroy()
    }

    companion object
}
