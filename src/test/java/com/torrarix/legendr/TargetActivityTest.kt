/*
 * Robolectric tests drive TargetActivity, the target list of an "around" tour, along the path the
 * program takes to reach it. The @Before method writes one tour with four targets into the tour
 * database, a tour session and the active-tour preferences, and open() starts HomeActivity, which
 * must in turn start TargetActivity. Tests then feed it GPS fixes, beacon ranging callbacks, typed
 * codes, clicks, long presses and bottom-menu choices. They read back card order and text, lock
 * state, started intents, alerts, stats and the records the back-office server received. Each test
 * calls open() before any input and runs the main looper after inputs whose effects are posted;
 * clear() tears down the activity and both databases.
 */
package com.torrarix.legendr

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.XPSession
import com.torrarix.legendr.network.CloudService
import java.io.File
import java.time.Duration
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.service.BeaconService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The 2000dp-tall qualifier gives the RecyclerView room to lay out every card at once, so its
 * childCount equals the number of targets and getChildAt(i) reaches each card in on-screen order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h2000dp-xhdpi")
class TargetActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(); clear() checks isInitialized so a test that fails before open() does not
     * throw again in teardown.
     */
    private lateinit var controller: ActivityController<TargetActivity>

    /**
     * Starts a local back-office server per test and points the program at it; only the quit test
     * reads what it received.
     */
    @get:Rule
    val backOffice = BackOfficeRule()

    /** An "around" tour: a target unlocked by range, one by beacon, one by range or code, one free. */
    @Before
    fun tour() {
        // Registers the Picasso content provider so cover images can load inside the test.
        TestHost.installProviders()
        val db = TourDatabase.getInstance(app).openHelper.writableDatabase
        // Binds the varargs as SQL arguments, so null becomes SQL NULL, as target 4's location_id
        // needs.
        fun sql(s: String, vararg a: Any?) = db.execSQL(s, a)
        // Destination 3 matters later: the cover file is written under folder "3" and quitting
        // deletes it.
        sql("INSERT INTO tour (id, name, lang, mode, help_phone, destination_id) VALUES (1, 10, 'en', 'around', '+33100000000', 3)")
        sql("INSERT INTO translation (id, lang, content) VALUES (10, 'en', 'Old town')")
        // Target 1's location: position plus a 50 m range.
        sql("INSERT INTO location (id, mode, latitude, longitude, range) VALUES (101, 'location', '45.7640', '4.8357', 50)")
        sql("INSERT INTO location (id, mode, beacon_uuid) VALUES (102, 'beacon', ?)", UUID)
        // Target 3 can be unlocked either by range or by the code LYON5.
        sql("INSERT INTO location (id, mode, latitude, longitude, range, code) VALUES (103, 'location;code', '45.7700', '4.8500', 50, 'LYON5')")
        // Target n gets xp 10+n, title translation 110+n and cover 210+n, so NAMES maps target 1
        // to Cathedral, 2 to Museum, 3 to Bridge and 4 (no location) to Garden.
        listOf(1 to 101, 2 to 102, 3 to 103, 4 to null).forEach { (id, loc) ->
            sql("INSERT INTO target (id, hunt_id, location_id, xp_id) VALUES (?, 1, ?, ?)", id, loc, 10 + id)
            sql("INSERT INTO xp (id, title, cover, lang) VALUES (?, ?, ?, 'en')", 10 + id, 110 + id, 210 + id)
            sql("INSERT INTO translation (id, lang, content) VALUES (?, 'en', ?)", 110 + id, NAMES[id - 1])
        }
        // Only cover 211 has a media row, so only Cathedral (xp 11) has a picture.
        sql("INSERT INTO media (id, lang, filename, destination_id) VALUES (211, 'en', 'c11.png', 3)")
        val cover = File(MediaHelper.getAppDirectory(app), "3/c11.png").apply { parentFile!!.mkdirs() }
        // A real 4x4 PNG, so the cover load ends with a decodable bitmap.
        cover.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Progression starts at 0; tests raise it only through seen().
        UserDatabase.getInstance(app).tourSessionDao().insert(TourSession().apply { tour_id = 1; putData("progression", 0) })
        // These preferences make HomeActivity open TargetActivity; firstrun false keeps it from
        // taking its first-run path instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("active_tour_id", 1).putString("active_tour_mode", "around").putBoolean("firstrun", false).commit()
        // Granted up front so the activity can start location updates that fix() then drives.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun clear() {
        // Destroying the activity first stops its location and beacon work before the databases it
        // uses are emptied and closed.
        if (::controller.isInitialized) controller.destroy()
        UserDatabase.getInstance(app).clearAllTables()
        TourDatabase.getInstance(app).close()
        TourDatabase.destroyInstance()
    }

    /**
     * An XPSession row for an xp is what marks its target as seen, as the progress and map
     * assertions show.
     */
    private fun seen(xpId: Int) = UserDatabase.getInstance(app).xpSessionDao().insert(XPSession().apply { xp_id = xpId; tour_id = 1 })

    /** Opened as the program opens it: the home screen finds the active "around" tour. */
    private fun open(cards: Int = 4): TargetActivity {
        // setup() runs HomeActivity to resumed; the intent it starts is captured rather than
        // followed.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(TargetActivity::class.java.name, next.component?.className)
        controller = Robolectric.buildActivity(TargetActivity::class.java, next).setup()
        // Cards are bound asynchronously; waiting for the expected child count, e.g. 4, or 0 for
        // an empty tour, keeps assertions from reading a half-built list.
        TestHost.waitFor { controller.get().findViewById<RecyclerView>(R.id.target_listing)?.childCount == cards }
        return controller.get()
    }

    /**
     * Reads only the first four cards, which matches every test that uses it.
     */
    private fun TargetActivity.titles() = (0..3).map { card(it).text(R.id.title) }
    /**
     * first throws when no target has the id, failing the test at once.
     */
    private fun TargetActivity.target(id: Int) = targets.first { it.id == id }
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks the positive button of the latest AppCompat dialog, i.e. the confirmation that a help
     * item opens.
     */
    private fun ok() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun helpItem(a: TargetActivity, i: Int) {
        a.findViewById<View>(R.id.help_button).performClick()
        // Item order in the help list: 0 mail, 1 call, 2 restart, 3 quit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
        idle()
    }

    /** The alert of a new discovery: a vibration and the alert sound, started since the last check. */
    private fun alerted(): Boolean {
        // Drains every started service since the last call, so each check sees only new alerts;
        // sound is true if any of them carried the alert sound id.
        var sound = false
        while (true) {
            val service = shadowOf(app).nextStartedService ?: break
            sound = sound || service.getIntExtra("sound_id", 0) == R.raw.alert
        }
        // Both the sound service and the vibrator must be active for it to count as an alert.
        return sound && shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating
    }

    private fun quiet() {
        // Advances the clock 10 seconds and discards any alert raised while the activity settled,
        // so the next alerted() sees only what the test caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        alerted()
    }

    private fun fix(lat: Double, lng: Double) {
        // A 5 m accuracy and current timestamps present the fix as fresh and precise.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Location callbacks are posted to the main looper, so running it applies the fix before
        // the assertions.
        idle()
    }

    private fun TargetActivity.card(i: Int) = findViewById<RecyclerView>(R.id.target_listing).getChildAt(i)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsCardsProgressAndFinishedCard() {
        // With xp 12 seen, Museum counts as found: 1 of 4 targets gives the 25 progress checked
        // below.
        seen(12)
        val a = open()
        // Expected order: the free Garden first, then the locked targets, with the seen Museum
        // after Cathedral and Bridge last.
        assertEquals(listOf("Garden", "Cathedral", "Museum", "Bridge"), (0..3).map { a.card(it).text(R.id.title) })
        assertEquals(a.getString(R.string.view).uppercase(), a.card(0).text(R.id.label_text))
        assertEquals(a.getString(R.string.location_in_progress), a.card(1).text(R.id.label_text))
        // The seen card's cover is tinted with a color filter.
        assertNotNull(a.card(2).findViewById<ImageView>(R.id.cover).colorFilter)
        assertEquals(a.resources.getDimension(R.dimen.card_elevation), a.card(0).findViewById<CardView>(R.id.cardview_item).cardElevation)
        TestHost.waitFor { a.card(1).findViewById<ImageView>(R.id.cover).drawable != null }
        // Binds a fresh holder for Garden after giving it a bitmap; Garden has no cover file, so
        // the bound cover must not still be a BitmapDrawable.
        assertFalse(TestHost.reboundCover(a.findViewById(R.id.target_listing), 0).drawable is BitmapDrawable)
        val bar = a.findViewById<SeekBar>(R.id.seekbar)
        assertEquals(25, bar.progress)
        bar.performClick()
        // Clicking the progress bar opens a popup window.
        TestHost.waitFor { shadowOf(app).latestPopupWindow?.isShowing == true }

        listOf(11, 13, 14).forEach { seen(it) }
        // Pausing and resuming makes the activity reread the sessions: with all four seen,
        // progress is 100 and the finished card shows.
        controller.pause().resume()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.target_card_tour_is_finished).visibility)
        assertEquals(100, bar.progress)
    }


    @Test
    fun emptyTourShowsTheEmptyCardWithoutMapOrStats() {
        // With no targets the list has no children, hence open(0).
        TourDatabase.getInstance(app).openHelper.writableDatabase.execSQL("DELETE FROM target")
        val a = open(0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.target_card_empty_list).visibility)
        val menu = a.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        assertFalse(menu.findItem(R.id.target_menu_item_map).isVisible || menu.findItem(R.id.target_menu_item_stats).isVisible)
    }

    @Test
    fun locationWithoutModeStartsUnlocked() {
        // An empty mode string means the location imposes no condition, so target 2 starts
        // unlocked.
        TourDatabase.getInstance(app).openHelper.writableDatabase.execSQL("UPDATE location SET mode = '' WHERE id = 102")
        assertFalse(open().target(2).locked)
    }

    @Test
    fun positionsLockAndUnlockByRangeAndSortByDistance() {
        val a = open()
        quiet()
        // The fix is 0.0001 degrees of latitude north of location 101, about 11 m and inside its
        // 50 m range, so target 1 unlocks and its card shows "11m".
        fix(45.7641, 4.8357)
        assertFalse(a.target(1).locked)
        // Bridge has coordinates and moves ahead of Museum, which has only a beacon and no
        // distance.
        assertEquals(listOf("Garden", "Cathedral", "Bridge", "Museum"), a.titles())
        assertEquals("11m", a.card(1).text(R.id.label_text))
        assertTrue(alerted())

        // Advances the clock 10 seconds before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // This fix is 0.016 degrees north, about 1.8 km away, so target 1 locks again, and locking
        // raises no alert.
        fix(45.7800, 4.8357)
        assertTrue(a.target(1).locked)
        assertFalse(alerted())
    }

    @Test
    fun beaconInRangeUnlocksItsTarget() {
        // A device with Bluetooth LE, where Android runs the library's scanning service.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Binding the real BeaconService lets BeaconManager register its ranging notifiers inside
        // the test.
        val service = Robolectric.buildService(BeaconService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BeaconService::class.java), service.onBind(Intent()))
        val a = open()
        quiet()
        val manager = BeaconManager.getInstanceForApplication(app)
        // The beacon's first id is the UUID stored on location 102, given in upper case.
        val beacon = Beacon.Builder().setId1(UUID.uppercase()).setId2("1").setId3("2").setRssi(-60).setTxPower(-59).build()
        // Calls each registered notifier directly, as a scan that found the beacon would.
        manager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(listOf(beacon), Region("beacon_region_1", null, null, null)) }
        idle()
        assertFalse(a.target(2).locked)
        // The unlocked Museum now sorts right after Garden.
        assertEquals(listOf("Garden", "Museum", "Cathedral", "Bridge"), a.titles())
        assertTrue(alerted())
    }

    @Test
    fun codeUnlocksAndDeveloperLongPressForcesOpen() {
        val a = open()
        fun enter(code: String) {
            // Card 3 is Bridge; item 1 of the dialog it opens is the code entry.
            a.card(3).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(code)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("WRONG")
        // A wrong code leaves the target locked and shows a toast.
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast())
        assertTrue(a.target(3).locked)
        // Lower case is accepted for the stored LYON5, so the code check ignores case; the match
        // opens xp 13 at once.
        enter("lyon5")
        assertEquals(13, started().getIntExtra("xp_id", 0))
        assertFalse(a.target(3).locked)

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("developer_mode", true).commit()
        // In developer mode a long press on card 2 (Museum) is consumed and shows a snackbar whose
        // action forces the experience open.
        assertTrue(a.card(2).performLongClick())
        idle()
        a.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(12, started().getIntExtra("xp_id", 0))
        // Forcing it open also marks target 2 as seen.
        assertTrue(a.target(2).seen)
    }

    @Test
    fun unlockedTargetOpensItsExperienceAndLockedOneRoutesToIt() {
        val a = open()
        // Card 0 is Garden, unlocked, so a click opens XPActivity for xp 14 and marks it seen.
        a.card(0).performClick()
        val xp = started()
        assertEquals(XPActivity::class.java.name, xp.component?.className)
        assertEquals(14, xp.getIntExtra("xp_id", 0))
        assertTrue(a.target(4).seen)
        a.card(1).performClick()
        // Card 1, Cathedral, is locked by range, so a click starts navigation to location 101's
        // stored latitude and longitude.
        assertEquals("google.navigation:q=45.7640,4.8357", started().dataString)
    }

    @Test
    fun mapShowsOneMarkerPerTargetAndItsInfoWindowOpensOrRoutes() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Reports an internet-capable network, which the map tab needs before it shows markers.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        seen(11)
        val a = open()
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.target_menu_item_map
        idle()
        val mapFragment = a.supportFragmentManager.findFragmentByTag("TargetMapFragment")!!
            .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var map: GoogleMap? = null
        mapFragment.getMapAsync { map = it }
        // Only the two targets with coordinates get markers: Cathedral (101) and Bridge (103);
        // Museum has only a beacon and Garden no location.
        TestHost.waitFor { map != null && map!!.markers.size == 2 }
        val (cathedral, bridge) = map!!.markers
        assertEquals(listOf("Cathedral", "Bridge"), map!!.markers.map { it.title })
        map!!.clickMarker(cathedral)
        // Cathedral was seen via xp 11, so its info window opens that experience.
        map!!.clickInfoWindow(cathedral)
        assertEquals(11, started().getIntExtra("xp_id", 0))
        map!!.clickMarker(bridge)
        // Bridge is locked, so its info window starts navigation to location 103.
        map!!.clickInfoWindow(bridge)
        assertEquals("google.navigation:q=45.7700,4.8500", started().dataString)
    }

    @Test
    fun statsShowProgressAndPlacesFound() {
        val db = TourDatabase.getInstance(app).openHelper.writableDatabase
        // Two more targets without location, so there are six, e.g. for the stats below.
        db.execSQL("INSERT INTO target (id, hunt_id, xp_id) VALUES (5, 1, 15), (6, 1, 16)")
        seen(14)
        val a = open(6)
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.target_menu_item_stats
        idle()
        // One seen target of six is 16.67 percent, shown as "16%".
        assertEquals("16%", a.findViewById<TextView>(R.id.progress_text).text.toString())
        assertEquals("1 endroit découvert", a.findViewById<TextView>(R.id.target_stats_experiences_tv).text.toString())
    }

    @Test
    fun helpContactsCallsRestartsAndQuitUploadsTheSession() {
        seen(11)
        val a = open()
        helpItem(a, 0)
        // The mail intent is wrapped in a chooser, so the recipient is read from the inner intent.
        val mail = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        helpItem(a, 1)
        // The call uses the tour's help_phone, with "+" encoded as %2B.
        assertEquals("tel:%2B33100000000", started().dataString)
        helpItem(a, 2)
        ok()
        idle()
        // Restarting after the confirmation deletes the seen session of xp 11.
        assertNull(UserDatabase.getInstance(app).xpSessionDao().getLastByXpId(11))

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("developer_mode", true).commit()
        // The activity may be recreated by the restart, so the current instance is taken from the
        // controller.
        val b = controller.get()
        helpItem(b, 3)
        ok()
        idle()
        // Quitting returns to HomeActivity, clears active_tour_id and deletes the tour's
        // downloaded cover file.
        assertEquals(HomeActivity::class.java.name, started().component?.className)
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("active_tour_id", 0))
        assertFalse(File(MediaHelper.getAppDirectory(app), "3/c11.png").exists())
        // Runs CloudService once and waits until it stops itself, after the upload to the
        // back-office server.
        val service = Robolectric.buildService(CloudService::class.java).create().startCommand(0, 1).get()
        TestHost.waitFor { shadowOf(service).isStoppedBySelf }
        // The last tour_session record must carry the stop time and the developer flag set
        // earlier.
        val data = backOffice.server.records("tour_session").last().asJsonObject["data"].asJsonObject
        assertTrue(data.has("stop_datetime"))
        assertTrue(data["is_developer"].asBoolean)
    }

    @Test
    fun quitRecordsTheTargetsFound() {
        seen(11)
        seen(12)
        helpItem(open(), 3)
        ok()
        idle()
        // Two seen targets at the moment of quitting are stored in the session as
        // target_completed_at_stop.
        assertEquals(2, UserDatabase.getInstance(app).tourSessionDao().getLastByTourId(1)!!.getData("target_completed_at_stop"))
    }

    companion object {
        const val UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"
        val NAMES = listOf("Cathedral", "Museum", "Bridge", "Garden")
    }
}
