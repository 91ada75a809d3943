/*
 * Runs NavActivity on a guided tour of five steps. Setup seeds the steps with their locations,
 * experiences and English translations, inserts a started TourSession, and sets the preferences
 * that name the active tour, its mode and its step. The tests cover arrival by GPS position, by
 * beacon and by code, then the step buttons, the tabs, quitting, and an unknown tour. Most tests
 * pick the step through open(), which writes current_nav_id before building the activity and then
 * runs posted work on the main looper. Results are read from preferences, the session's data map,
 * the pager's pages, started activities and services, and the records the back-office server
 * receives. Both databases are emptied after each test.
 */
package com.torrarix.legendr

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.XPSession
import com.torrarix.legendr.network.CloudService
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.service.BeaconService
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

/**
 * The guided tour on a chain of five navs: 1 (location) → 2 (beacon) → 3 (code, far, xp 50) → 4 → 5 (xp 51).
 */
@RunWith(RobolectricTestRunner::class)
class NavActivityTest {
    /**
     * Supplies the server whose tour_session records the upload test reads.
     */
    @get:Rule
    val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These three are getters, so every access fetches the current instance rather than one held
     * from construction.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val users get() = UserDatabase.getInstance(context)
    private val tours get() = TourDatabase.getInstance(context)

    @Before
    fun tour() {
        TestHost.installProviders()
        // Rows go in as raw SQL through the open helper.
        tours.openHelper.writableDatabase.apply {
            // Tour 1 starts at nav 1 and belongs to destination 3. Its name is translation id 100,
            // and destination 3 also names the media folder the map and quit tests use.
            execSQL("INSERT INTO tour (id, name, lang, mode, nav_id, destination_id, show_controls) VALUES (1, 100, 'en', 'guide', 1, 3, 1)")
            execSQL("INSERT INTO destination (id) VALUES (3)")
            // previous 0 on nav 1 and next 0 on nav 5 mark the two ends of the chain; map1.webp is
            // the file the map tab fetches.
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, map_path, previous, next) VALUES (1, 'en', 201, 10, 120, 'map1.webp', 0, 2)")
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, previous, next) VALUES (2, 'en', 202, 11, 80, 1, 3)")
            // Nav 3 is 1500 m long and carries experience 50. Distances 120, 80 and 1500 add up to
            // the 1700 m in the stats test.
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, xp_id, previous, next) VALUES (3, 'en', 203, 12, 1500, 50, 2, 4)")
            // Navs 4 and 5 have no location.
            execSQL("INSERT INTO nav (id, lang, text, previous, next) VALUES (4, 'en', 204, 3, 5)")
            execSQL("INSERT INTO nav (id, lang, text, xp_id, previous, next) VALUES (5, 'en', 205, 51, 4, 0)")
            // Point 45.0, 5.0 with a range of 25, the radius the position test moves into.
            execSQL("INSERT INTO location (id, latitude, longitude, mode, range) VALUES (10, '45.0', '5.0', 'location', 25)")
            // The UUID is stored in upper case; the beacon test reports it in lower case and still
            // matches.
            execSQL("INSERT INTO location (id, mode, beacon_uuid) VALUES (11, 'beacon', '2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6')")
            // Code ABCDE; the code test enters it in lower case and it is accepted.
            execSQL("INSERT INTO location (id, latitude, longitude, mode, code) VALUES (12, '45.5', '5.5', 'code', 'ABCDE')")
            execSQL("INSERT INTO xp (id, title, lang) VALUES (50, 300, 'en'), (51, 301, 'en')")
            // Ids 205 and 301 have no translation here.
            execSQL("INSERT INTO translation (id, lang, content) VALUES (100, 'en', 'Old town'), (201, 'en', 'Walk to the fountain'), " +
                "(202, 'en', 'Find the tower'), (203, 'en', 'Enter the chapel'), (204, 'en', 'Cross the bridge'), (300, 'en', 'The chapel')")
        }
        // What TourActivity's start leaves: the session and the active tour in guide mode.
        users.tourSessionDao().insert(TourSession().apply {
            // The 14:05 start time is what the stats tab shows as 14h05; progression starts at 0.
            tour_id = 1; putData("start_datetime", "2024-05-01 14:05:00"); putData("progression", 0)
        })
        prefs.edit().putInt("active_tour_id", 1).putString("active_tour_mode", "guide").putInt("current_nav_id", 1).commit()
    }

    @After
    fun clear() {
        // Rows inserted by each test are removed, so tests do not see each other's data.
        users.clearAllTables()
        tours.clearAllTables()
    }

    /**
     * current_nav_id is written before setup so the activity opens at that step, and idle() runs
     * posted work before the controller is returned.
     */
    private fun open(navId: Int): ActivityController<NavActivity> {
        prefs.edit().putInt("current_nav_id", navId).commit()
        return Robolectric.buildActivity(NavActivity::class.java).setup().also { idle() }
    }

    private fun pages(nav: NavActivity): List<View> {
        // The instruction fragment is found by tag; the test fails here if the pager is null.
        val fragment = nav.supportFragmentManager.findFragmentByTag("NavInstructionFragment") as NavInstructionFragment
        val pager = fragment.mNavPager!!
        // Only the pages the pager currently holds as children are returned, not every step.
        return (0 until pager.childCount).map { pager.getChildAt(it) }
    }

    /**
     * Returns null when the page has no view with that id.
     */
    private fun text(page: View, id: Int) = page.findViewById<TextView>(id)?.text?.toString()

    /**
     * The latest session for tour 1; it throws if none exists.
     */
    private fun session() = users.tourSessionDao().getLastByTourId(1)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Drains the activity's queue of started services, so each call returns only the services
     * started since the last one.
     */
    private fun started(nav: NavActivity) = generateSequence { shadowOf(nav).nextStartedService }.toList()

    /**
     * The session stores verified distances as a JSON string of nav_id and distance pairs.
     */
    private fun distances() = session().getData("verified_travelled_distances") as String?

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * The quit and finish dialogs are the appcompat AlertDialog, which the cast relies on.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun tab(nav: NavActivity, id: Int) {
        // Setting selectedItemId switches tabs as a tap would; idle() lets the new tab finish
        // loading.
        nav.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    @Test
    fun opensAtTheCurrentStepAndUploadsTheSession() {
        // Step 2 is stored before home starts, so home resumes the tour at that step.
        prefs.edit().putInt("current_nav_id", 2).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val nav = Robolectric.buildActivity(NavActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        val texts = pages(nav).map { text(it, R.id.nav_instruction) }
        // The held pages are the previous step, the current one and an "incoming step"
        // placeholder.
        assertTrue(texts.containsAll(listOf("Walk to the fountain", "Find the tower", context.getString(R.string.incoming_step))))
        val current = pages(nav).first { text(it, R.id.nav_instruction) == "Find the tower" }
        // Shows nav 2's stored 80 as "80 m".
        assertEquals("80 m", text(current, R.id.nav_distance))
        // The asserted values are 25 at step 2, 75 at step 4 and 100 after finishing step 5, one
        // quarter for each step past the first of the five.
        assertEquals(25, nav.findViewById<android.widget.SeekBar>(R.id.seekbar).progress)

        assertEquals(25, session().getData("progression"))
        // false means the session has not been uploaded yet.
        assertFalse(session().sync_state)
        val sync = started(nav).last()
        assertEquals(CloudService::class.java.name, sync.component!!.className)
        // The service is created and started by hand with the intent that was queued, which sends
        // the upload to the back-office server.
        Robolectric.buildService(CloudService::class.java, sync).create().startCommand(0, 1)
        // The upload runs asynchronously, so the test polls until exactly one record has arrived.
        TestHost.waitFor { backOffice.server.records("tour_session").size() == 1 }
        assertEquals(25, backOffice.server.records("tour_session")[0].asJsonObject["data"].asJsonObject["progression"].asInt)
    }

    @Test
    fun arrivesByPosition() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = open(1)
        val nav = controller.get()
        // At 45.001, about 111 m north of the target, the fix is outside the 25 m range; the near
        // fix at 45.0001 is about 11 m away and inside it. The second fix's timestamp is the later
        // one.
        val far = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.001; longitude = 5.0; accuracy = 5f; elapsedRealtimeNanos = 1_000_000_000 }
        val near = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.0001; longitude = 5.0; accuracy = 5f; elapsedRealtimeNanos = 20_000_000_000 }
        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.simulateLocation(far)
        idle()
        assertEquals(1, prefs.getInt("current_nav_id", 0))
        locations.simulateLocation(near)
        idle()
        // Arrival moves the tour on to nav 2.
        assertEquals(2, prefs.getInt("current_nav_id", 0))
        // Arriving at nav 1 records its 120 m as verified.
        assertEquals("""[{"nav_id":1,"distance":120}]""", distances())
        assertEquals(400L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)
        // Arrival also starts BackgroundSoundService with the alert sound.
        assertEquals(R.raw.alert, started(nav).single { it.component?.className == BackgroundSoundService::class.java.name }.getIntExtra("sound_id", 0))
        // The pages are read again from the controller after the activity has moved on.
        assertTrue(pages(controller.get()).any { text(it, R.id.nav_instruction) == "Find the tower" })
    }

    @Test
    fun arrivesByBeaconAndWarnsWhenBluetoothIsOff() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The device: Bluetooth LE, and the library's scanning service bound as the system binds it.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val service = Robolectric.buildService(BeaconService::class.java).create().get()
        // Binding to BeaconService now returns this service's binder, so the library can range in
        // the test.
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, BeaconService::class.java), service.onBind(Intent()))
        val controller = open(2)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // The adapter is disabled, and its state-change broadcast is sent, before the warning is
        // checked.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.frame_warning_bluetooth).visibility)

        val manager = BeaconManager.getInstanceForApplication(context)
        val beacon = Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").build()
        // Calls the single ranging notifier directly with the beacon in the single ranged region,
        // as if a scan had found it.
        manager.rangingNotifiers.single().didRangeBeaconsInRegion(listOf(beacon), manager.rangedRegions.single())
        idle()
        // The lower-case id matched the upper-case UUID stored for location 11, and the tour moved
        // on to nav 3.
        assertEquals(3, prefs.getInt("current_nav_id", 0))
        assertEquals("""[{"nav_id":2,"distance":80}]""", distances())
    }

    @Test
    fun arrivesByCode() {
        val nav = open(3).get()
        val step = pages(nav).first { text(it, R.id.nav_instruction) == "Enter the chapel" }
        // Opens the code dialog, types into its only EditText, and confirms.
        fun enter(code: String) {
            step.findViewById<View>(R.id.nav_code_unlock_button).performClick()
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            (dialog.window!!.decorView.all().single { it is EditText } as EditText).setText(code)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enter("WRONG")
        // A wrong code shows a toast and leaves no experience in range.
        assertEquals("Code incorrect", ShadowToast.getTextOfLatestToast())
        assertEquals(0, prefs.getInt("xp_id_in_range", 0))
        enter("abcde")
        // Correct code, entered in lower case: experience 50 is now in range.
        assertEquals(50, prefs.getInt("xp_id_in_range", 0))
    }

    @Test
    fun stepButtonsHelpAndTheRouteToAFarStep() {
        prefs.edit().putBoolean("developer_mode", true).commit()
        val controller = open(3)
        var nav = controller.get()
        pages(nav).first { text(it, R.id.nav_instruction) == "Enter the chapel" }.findViewById<View>(R.id.nav_gps_help_button).performClick()
        // The GPS help opens a navigation intent with nav 3's coordinates, 45.5 and 5.5.
        assertEquals("google.navigation:q=45.5,5.5", shadowOf(nav).nextStartedActivity.dataString)

        nav.findViewById<View>(R.id.button_previous).performClick()
        idle()
        assertEquals(2, prefs.getInt("current_nav_id", 0))
        // The activity is read again from the controller after each step change.
        nav = controller.get()
        nav.findViewById<View>(R.id.button_next).performClick()
        idle()
        assertEquals(3, prefs.getInt("current_nav_id", 0))

        nav = controller.get()
        nav.findViewById<View>(R.id.help_button).performClick()
        // Help opens TourHelpActivity and closes the nav screen.
        assertEquals(TourHelpActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)
        assertTrue(nav.isFinishing)

        // With experience 51 in range, step 5's next button reads "finish" and opens a dialog.
        prefs.edit().putInt("xp_id_in_range", 51).commit()
        nav = open(5).get()
        val finish = nav.findViewById<TextView>(R.id.button_next)
        assertEquals(context.getString(R.string.finish), finish.text.toString())
        finish.performClick()
        assertTrue(dialog().isShowing)
    }

    @Test
    fun theTargetOpensItsExperienceAndCountsItUnseen() {
        prefs.edit().putInt("xp_id_in_range", 50).commit()
        val nav = open(3).get()
        // Exactly one held page carries a target card, because experience 50 is in range; its name
        // comes from translation 300.
        val card = pages(nav).single { it.findViewById<View>(R.id.nav_target_button) != null }
        assertEquals("The chapel", text(card, R.id.nav_target_name))
        card.findViewById<View>(R.id.nav_target_button).performClick()
        val xp = shadowOf(nav).nextStartedActivity
        assertEquals(XPActivity::class.java.name, xp.component!!.className)
        assertEquals(50, xp.getIntExtra("xp_id", 0))
        assertTrue(nav.isFinishing)
        // Opening the experience closes the nav screen and moves the tour on to nav 4.
        assertEquals(4, prefs.getInt("current_nav_id", 0))

        val next = open(4).get()
        // The history badge counts that opened experience as one unseen entry.
        assertEquals(1, next.findViewById<BottomNavigationView>(R.id.bottom_navigation).getBadge(R.id.nav_menu_item_history)!!.number)
    }

    @Test
    fun theMapTabDownloadsTheStepMapWithoutHoldingTheScreen() {
        // An 8 by 8 PNG for the server to send.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A CDN that takes a second to answer
        val cdn = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler waits 1000 ms before answering, so the download is still running when
            // the tab is shown.
            createContext("/") { Thread.sleep(1000); it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
            start()
        }
        // Points destination 3's first CDN at the local server's port.
        tours.openHelper.writableDatabase.execSQL("UPDATE destination SET cdn_1 = ? WHERE id = 3", arrayOf("http://127.0.0.1:${cdn.address.port}/"))
        // The expected path is the destination id folder plus nav 1's map_path; its parent is
        // created up front.
        val map = File(MediaHelper.getAppDirectory(context), "3/map1.webp").apply { parentFile!!.mkdirs() }
        val nav = open(1).get()
        tab(nav, R.id.nav_menu_item_map)
        // Right after switching tabs the file is absent, so the download has not blocked the main
        // thread.
        assertFalse(map.exists())
        // Waits until the downloaded map is shown; by then the file has been written.
        TestHost.waitFor { nav.findViewById<SubsamplingScaleImageView>(R.id.nav_map).hasImage() }
        assertTrue(map.exists())
        cdn.stop(0)
    }

    @Test
    fun statsAndHistoryTabs() {
        // An experience session for xp 50 with three correct answers feeds the stats rows.
        users.xpSessionDao().insert(XPSession().apply { xp_id = 50; putData("quiz_correct_answer_count", 3) })
        val nav = open(4).get()
        tab(nav, R.id.nav_menu_item_stats)
        assertEquals("75%", nav.findViewById<TextView>(R.id.progress_text).text.toString())
        val rows = nav.findViewById<ViewGroup>(R.id.stat_informations_layout).all().filter { it.id == R.id.summary }.map { (it as TextView).text.toString() }
        // 1700 m is 120 + 80 + 1500 for navs 1 to 3, one place from the single experience session,
        // 14h05 from the start time, and 3 answers from the quiz count.
        assertEquals(listOf("1700m parcourus", "1 endroit découvert", "Vous avez commencé votre balade à 14h05", "3 bonne(s) réponse(s)"), rows)

        tab(nav, R.id.nav_menu_item_history)
        val row = nav.findViewById<RecyclerView>(R.id.nav_history_xp_listing).getChildAt(0)
        assertEquals("The chapel", row.findViewById<TextView>(R.id.title).text.toString())
        row.performClick()
        // Tapping the history row opens experience 50.
        assertEquals(50, shadowOf(nav).nextStartedActivity.getIntExtra("xp_id", 0))
        assertFalse(TestHost.reboundCover(nav.findViewById(R.id.nav_history_xp_listing), 0).drawable is BitmapDrawable)
        // Opening the history tab resets the unseen count to 0.
        assertEquals(0, session().getData("history_unseen_count"))
    }

    @Test
    fun quitDeletesTheDataAndOpensTheSummary() {
        // A file in destination 3's folder, to see whether quitting removes it.
        val data = File(MediaHelper.getAppDirectory(context), "3").apply { mkdirs(); File(this, "cover.webp").writeText("x") }
        prefs.edit().putBoolean("developer_mode", true).commit()
        val nav = open(2).get()
        // Drains the services started on opening, so the later single() sees only the one started
        // by quitting.
        started(nav)
        nav.findViewById<View>(R.id.quit_icon).performClick()
        // The keep-data box starts checked.
        assertTrue(dialog().findViewById<CheckBox>(R.id.checkbox_keep_data)!!.isChecked)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertFalse(data.exists())
        // All three active-tour preferences are removed.
        assertFalse(prefs.contains("active_tour_id") || prefs.contains("current_nav_id") || prefs.contains("active_tour_mode"))
        assertNotNull(session().getData("stop_datetime"))
        assertNull(session().getData("is_finished"))
        // Developer mode, set before opening, is recorded in the session.
        assertEquals(true, session().getData("is_developer"))
        assertFalse(session().sync_state)
        assertEquals(CloudService::class.java.name, started(nav).single().component!!.className)
        val summary = shadowOf(nav).nextStartedActivity
        assertEquals(SummaryActivity::class.java.name, summary.component!!.className)
        // The summary receives the id of the session that was closed.
        assertEquals(session().id, summary.getIntExtra("tour_session_id", 0))
    }

    @Test
    fun quitOnTheLastStepFinishesTheTourAndKeepsTheData() {
        val data = File(MediaHelper.getAppDirectory(context), "3").apply { mkdirs() }
        // With experience 51 in range, step 5 counts as the end of the tour.
        prefs.edit().putInt("xp_id_in_range", 51).commit()
        val nav = open(5).get()
        nav.findViewById<View>(R.id.quit_icon).performClick()
        // The box is unchecked before confirming.
        dialog().findViewById<CheckBox>(R.id.checkbox_keep_data)!!.isChecked = false
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(data.exists())
        // The preference keep_data_on_phone is set.
        assertTrue(prefs.getBoolean("keep_data_on_phone", false))
        assertEquals(true, session().getData("is_finished"))
        // Finishing the last step marks the session finished at progression 100.
        assertEquals(100, session().getData("progression"))
    }

    @Test
    fun theHomeScreenResumesAGuideWithoutAStoredStep() {
        // Only the step is removed; the active tour and its guide mode remain.
        prefs.edit().remove("current_nav_id").commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(NavActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUnknownTourEndsAtTheStartWithoutASummary() {
        // No tour with id 9 exists in the seeded data.
        prefs.edit().putInt("active_tour_id", 9).commit()
        val nav = open(1).get()
        assertEquals(MainActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)
        // After MainActivity, nothing else is started, so no summary opens.
        assertNull(shadowOf(nav).nextStartedActivity)
        assertFalse(prefs.contains("active_tour_id"))
    }
}
