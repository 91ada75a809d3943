package com.torrarix.legendr

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.network.CloudService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * The guided tour on a chain of five navs: 1 (location) → 2 (beacon) → 3 (code, far, xp 50) → 4 → 5 (xp 51).
 */
@RunWith(RobolectricTestRunner::class)
class NavActivityTest {
    @get:Rule
    val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val users get() = UserDatabase.getInstance(context)
    private val tours get() = TourDatabase.getInstance(context)

    @Before
    fun tour() {
        TestHost.installProviders()
        tours.openHelper.writableDatabase.apply {
            execSQL("INSERT INTO tour (id, name, lang, mode, nav_id, destination_id, show_controls) VALUES (1, 100, 'en', 'guide', 1, 3, 1)")
            execSQL("INSERT INTO destination (id) VALUES (3)")
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, map_path, previous, next) VALUES (1, 'en', 201, 10, 120, 'map1.webp', 0, 2)")
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, previous, next) VALUES (2, 'en', 202, 11, 80, 1, 3)")
            execSQL("INSERT INTO nav (id, lang, text, location_id, distance, xp_id, previous, next) VALUES (3, 'en', 203, 12, 1500, 50, 2, 4)")
            execSQL("INSERT INTO nav (id, lang, text, previous, next) VALUES (4, 'en', 204, 3, 5)")
            execSQL("INSERT INTO nav (id, lang, text, xp_id, previous, next) VALUES (5, 'en', 205, 51, 4, 0)")
            execSQL("INSERT INTO location (id, latitude, longitude, mode, range) VALUES (10, '45.0', '5.0', 'location', 25)")
            execSQL("INSERT INTO location (id, mode, beacon_uuid) VALUES (11, 'beacon', '2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6')")
            execSQL("INSERT INTO location (id, latitude, longitude, mode, code) VALUES (12, '45.5', '5.5', 'code', 'ABCDE')")
            execSQL("INSERT INTO xp (id, title, lang) VALUES (50, 300, 'en'), (51, 301, 'en')")
            execSQL("INSERT INTO translation (id, lang, content) VALUES (100, 'en', 'Old town'), (201, 'en', 'Walk to the fountain'), " +
                "(202, 'en', 'Find the tower'), (203, 'en', 'Enter the chapel'), (204, 'en', 'Cross the bridge'), (300, 'en', 'The chapel')")
        }
        // What TourActivity's start leaves: the session and the active tour in guide mode.
        users.tourSessionDao().insert(TourSession().apply {
            tour_id = 1; putData("start_datetime", "2024-05-01 14:05:00"); putData("progression", 0)
        })
        prefs.edit().putInt("active_tour_id", 1).putString("active_tour_mode", "guide").putInt("current_nav_id", 1).commit()
    }

    @After
    fun clear() {
        users.clearAllTables()
        tours.clearAllTables()
    }

    private fun open(navId: Int): ActivityController<NavActivity> {
        prefs.edit().putInt("current_nav_id", navId).commit()
        return Robolectric.buildActivity(NavActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun pages(nav: NavActivity): List<View> {
        val fragment = nav.supportFragmentManager.findFragmentByTag("NavInstructionFragment") as NavInstructionFragment
        val pager = fragment.mNavPager!!
        return (0 until pager.childCount).map { pager.getChildAt(it) }
    }

    private fun text(page: View, id: Int) = page.findViewById<TextView>(id)?.text?.toString()

    private fun session() = users.tourSessionDao().getLastByTourId(1)!!

    @Test
    fun opensAtTheCurrentStepAndUploadsTheSession() {
        val nav = open(2).get()
        val texts = pages(nav).map { text(it, R.id.nav_instruction) }
        assertTrue(texts.containsAll(listOf("Walk to the fountain", "Find the tower", context.getString(R.string.incoming_step))))
        val current = pages(nav).first { text(it, R.id.nav_instruction) == "Find the tower" }
        assertEquals("80 m", text(current, R.id.nav_distance))
        assertEquals(25, nav.findViewById<android.widget.SeekBar>(R.id.seekbar).progress)

        assertEquals(25, session().getData("progression"))
        assertFalse(session().sync_state)
        val sync = shadowOf(nav).nextStartedService
        assertEquals(CloudService::class.java.name, sync.component!!.className)
        Robolectric.buildService(CloudService::class.java, sync).create().startCommand(0, 1)
        TestHost.waitFor { backOffice.server.records("tour_session").size() == 1 }
        assertEquals(25, backOffice.server.records("tour_session")[0].asJsonObject["data"].asJsonObject["progression"].asInt)
    }
}
