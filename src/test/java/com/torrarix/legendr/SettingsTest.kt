/*
 * Drives the settings screen of HomeActivity and TargetActivity under Robolectric. openSettings
 * reaches it the way a user does, through the profile tab and its settings icon, and click presses
 * a preference, idles the main looper and returns whatever activity was started. Tests seed
 * preferences, the user database and media files first, then check started intents, preference
 * states, stored data and toasts. Connectivity is off unless online() grants the active network
 * internet access.
 */
package com.torrarix.legendr

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val db = UserDatabase.getInstance(context)
    private lateinit var home: HomeActivity

    @Before
    fun host() = TestHost.installProviders()

    @After
    fun close() = closeDatabases()

    /** Settings as the user opens them: the profile tab, then its settings icon. */
    private fun openSettings(): SettingsFragment {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_profile
        // The settings icon belongs to the profile tab, so its appearance is awaited before
        // clicking.
        TestHost.waitFor { home.findViewById<View>(R.id.ui_settings_icon) != null }
        home.findViewById<View>(R.id.ui_settings_icon).performClick()
        return settings()
    }

    private fun settings(): SettingsFragment {
        // The fragment is looked up on every call and only counts once resumed, so tests call
        // settings() again after changes that may rebuild it.
        TestHost.waitFor { (home.supportFragmentManager.findFragmentById(R.id.flContent) as? SettingsFragment)?.isResumed == true }
        return home.supportFragmentManager.findFragmentById(R.id.flContent) as SettingsFragment
    }

    /**
     * The !! makes a missing key fail the test at once; tests that expect an item to vanish use
     * findPreference directly.
     */
    private fun SettingsFragment.pref(key: String) = findPreference<Preference>(key)!!

    private fun SettingsFragment.click(key: String): Intent? {
        pref(key).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the click started nothing, which the offline update test relies on.
        return shadowOf(home).nextStartedActivity
    }

    /**
     * Gives the active network the internet capability; the offline test skips this call.
     */
    private fun online() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @Test
    fun eachOutwardActionOpensItsScreen() {
        online()
        val settings = openSettings()

        assertEquals(Settings.ACTION_LOCALE_SETTINGS, settings.click("language")!!.action)
        assertEquals(WelcomeActivity::class.java.name, settings.click("show_welcome_tutorial")!!.component!!.className)
        // Showing the tutorial again sets firstrun to true.
        assertTrue(prefs.getBoolean("firstrun", false))
        // update_app opens the store details page for this package, privacy_policy the https form
        // of the privacy policy resource.
        assertEquals("market://details?id=com.torrarix.legendr", settings.click("update_app")!!.dataString)
        assertEquals("https://" + context.getString(R.string.url_privacy_policy), settings.click("privacy_policy")!!.dataString)

        assertTrue(settings.pref("update_database").summary.toString().contains("Version actuelle : "))
        // Starting the database update also finishes the home activity.
        assertEquals(UpdateActivity::class.java.name, settings.click("update_database")!!.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun dataActionsWipeMediaClearHistoryAndLogOut() {
        // 2048 bytes in one media folder, which the reset item's title shows as 2 Ko (2048 /
        // 1024).
        val media = File(MediaHelper.getAppDirectory(context), "5/cover.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        prefs.edit().putString("logged_user_id", "u1").commit()
        db.userDao().insert(User().apply { json_data = """{"id": "u1", "email": "ann@example.org"}""" })
        db.ordersDao().insert(Orders().apply { tour_id = 7 })
        db.tourSessionDao().insert(TourSession().apply { tour_id = 7 })
        val settings = openSettings()

        assertEquals("Supprimer les données (2 Ko)", settings.pref("reset_downloaded_files").title)
        settings.click("reset_downloaded_files")
        // The reset removes the media folder itself and then disables its item.
        assertFalse(media.parentFile!!.exists())
        assertFalse(settings.pref("reset_downloaded_files").isEnabled)

        settings.click("clear_history")
        // Clearing history empties orders and tour sessions but keeps the signed-in user.
        assertEquals(0, db.ordersDao().count() + db.tourSessionDao().getAll().size)
        assertNotNull(db.userDao().getLast())

        // The logout item shows the stored user's email and needs a confirmation before it acts.
        assertEquals("ann@example.org", settings.pref("logout").summary)
        settings.click("logout")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_positive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains("logged_user_id"))
        assertNull(db.userDao().getLast())
        // The logout item ends up hidden; the fragment is looked up anew on each poll.
        TestHost.waitFor { !settings().pref("logout").isVisible }
    }

    @Test
    fun developerScreenResetsCardboardAndBluetoothForcesGpsAndLeavesDeveloperMode() {
        // All three flags start true so each developer action has something to undo.
        prefs.edit().putBoolean("developer_mode", true).putBoolean("has_cardboard", true).putBoolean("force_gps_on", true).commit()
        val settings = openSettings()

        settings.click("reset_has_cardboard")
        assertFalse(prefs.contains("has_cardboard"))

        val bluetooth = BluetoothAdapter.getDefaultAdapter()
        bluetooth.enable()
        settings.click("reset_bt")
        assertFalse(bluetooth.isEnabled)
        // reset_bt turns Bluetooth off and back on later; two seconds of main looper time are
        // enough for it to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(bluetooth.isEnabled)

        // force_gps_off toggles: the first click sets force_gps_on to false and disables its item,
        // the second enables the item again.
        settings.click("force_gps_off")
        assertFalse(prefs.getBoolean("force_gps_on", true))
        assertFalse(settings.pref("force_gps_on").isEnabled)
        settings.click("force_gps_off")
        assertTrue(settings.pref("force_gps_on").isEnabled)

        settings.click("developer_mode")
        // Leaving developer mode removes the developer items, force_gps_on among them.
        TestHost.waitFor { settings().findPreference<Preference>("force_gps_on") == null }
        // Back from the settings goes to the profile they were opened from
        home.onBackPressed()
        TestHost.waitFor { home.supportFragmentManager.findFragmentById(R.id.flContent) is ProfileFragment }
    }

    @Test
    fun whileATourRunsItsDataItemsAreLockedAndTheQuitMenuIsOffered() {
        // An active tour id and mode plus a logged user; writeTourRows adds the matching tour
        // rows.
        prefs.edit().putInt("active_tour_id", 7).putString("active_tour_mode", "around").putString("logged_user_id", "u1").commit()
        writeTourRows(mode = "around")
        val tour = Robolectric.buildActivity(TargetActivity::class.java).setup().get()
        tour.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.target_menu_item_profile
        // In the tour screen the settings are found by tag under its own profile tab.
        TestHost.waitFor { (tour.supportFragmentManager.findFragmentByTag("SettingsFragment") as? SettingsFragment)?.isResumed == true }
        val settings = tour.supportFragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment

        // Every data action is disabled while the tour runs, while language stays enabled.
        for (key in listOf("reset_downloaded_files", "update_database", "clear_history", "logout")) {
            assertFalse(key, settings.pref(key).isEnabled)
        }
        assertTrue(settings.pref("language").isEnabled)
        assertTrue(shadowOf(tour).optionsMenu.findItem(R.id.top_action_menu_quit) != null)
    }

    @Test
    fun databaseUpdateOfflineOnlySaysSo() {
        val settings = openSettings()
        // Without online() the update starts nothing, shows a toast and leaves home open.
        assertNull(settings.click("update_database"))
        assertEquals("No internet", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
    }
}
