/*
 * Checks how HomeActivity handles the tour database when it starts. It installs a newer downloaded
 * file, restores the bundled file after an app upgrade or a pending integrity check, and either
 * offers or starts a download depending on the connection and the file's age. Setup seeds a Paris
 * destination. Each test then sets file timestamps, preferences and network state, builds
 * HomeActivity, and reads the outcome from destination names, toasts, preferences and started
 * intents or services. A test that starts home twice calls close() in between, so the second start
 * opens the database afresh.
 */
package com.torrarix.legendr

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.database.sqlite.SQLiteDatabase
import androidx.preference.PreferenceManager
import com.torrarix.legendr.network.UpdateService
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
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    /**
     * Its dataDir receives the Lyon database in the daily-check test, and the update flow later
     * installs that file.
     */
    @get:Rule val backOffice = BackOfficeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The app's own database file; tests age it or compare against it through setLastModified and
     * lastModified.
     */
    private val appDb = app.getDatabasePath("database.db")

    @Before
    fun host() {
        TestHost.installProviders()
        // Every test begins with this one destination (id 1, Paris), so the assertions that expect
        // Paris or an empty list rely on it.
        tourRows("INSERT INTO destination (id, name_EN, show) VALUES (1, 'Paris', 1)")
    }

    @After
    fun close() {
        // Closing before destroyInstance matters: the next getInstance must open a fresh
        // connection over whichever file the activity installed, not reuse the old one.
        TourDatabase.getInstance(app).close()
        TourDatabase.destroyInstance()
    }

    /**
     * Reads names through the DAO of the current singleton, so the result reflects the file that
     * is installed when it is called.
     */
    private fun destinations() = TourDatabase.getInstance(app).destinationDao().getAll().map { it.name }

    /** A tour database file: the bundled one with one destination. */
    private fun databaseFile(file: File, name: String): File {
        // Overwrites the target with the bundled asset, so the file has the bundled schema before
        // the extra row goes in.
        app.assets.open("databases/database.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            // Id 2 avoids clashing with the bundled row; the name is bound as an argument.
            it.execSQL("INSERT INTO destination (id, name_EN, show) VALUES (2, ?, 1)", arrayOf(name))
        }
        // Returns the same file so callers can chain setLastModified on it.
        return file
    }

    /** Wi-Fi up, and a database file not from today (a day ahead: newer than the build, so it is kept). */
    private fun wifiAndStaleDatabase() {
        online()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Registers a connected Wi-Fi network, which counts as fast; online() alone leaves the
        // slow default mobile network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // 86,400,000 ms is 24 hours, so the file's timestamp is tomorrow.
        appDb.setLastModified(System.currentTimeMillis() + 86_400_000L)
    }

    /**
     * setup() runs create, start and resume, so any start-up checks have run when this returns.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun dailyCheckOffersTheDownloadThatInstallsAndReturns() {
        databaseFile(File(backOffice.dataDir, "database.db"), "Lyon")
        // With automatic updates off, the test expects a snackbar offering the download instead of
        // a background start.
        prefs.edit().putBoolean("auto_update_database", false).commit()
        wifiAndStaleDatabase()
        val home = home()
        // The snackbar appears asynchronously, so the test polls for its action view before
        // clicking it.
        TestHost.waitFor { home.findViewById<View>(R.id.snackbar_action) != null }
        home.findViewById<View>(R.id.snackbar_action).performClick()
        assertTrue(home.isFinishing)

        // UpdateActivity is built from the intent that home started when the snackbar was clicked.
        val update = Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The update starts its next activity only when it is done, so the wait covers the
        // download and the install.
        TestHost.waitFor { shadowOf(update).peekNextStartedActivity() != null }
        val back = shadowOf(update).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        // Only Lyon remains, which shows the downloaded file replaced the one that held Paris.
        assertEquals(listOf("Lyon"), destinations())
        val main = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        assertTrue(main.isFinishing)
        // After the update, MainActivity finishes without starting anything further.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun downloadedDatabaseIsInstalledOnlyWhenNewer() {
        // The downloaded file is expected in the external cache directory under the app database's
        // name.
        val download = File(app.externalCacheDir, "database.db")
        // Sixty thousand ms, one minute, older than the installed file, so it must not be
        // installed.
        databaseFile(download, "Old").setLastModified(appDb.lastModified() - 60_000)
        home()
        // The stale download is deleted all the same, and Paris stays.
        assertFalse(download.exists())
        assertEquals(listOf("Paris"), destinations())
        // Closes the database so the second start reads whatever file it installs.
        close()

        // One minute newer than the installed file, so this time it is installed.
        databaseFile(download, "Lyon").setLastModified(appDb.lastModified() + 60_000)
        home()
        assertFalse(download.exists())
        assertEquals("Données mises à jour", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Lyon"), destinations())
        // the integrity check ran and passed
        assertFalse(prefs.contains("do_integrity_check") || prefs.contains("integrity_check"))
        // After an install, automatic updates are turned on.
        assertTrue(prefs.getBoolean("auto_update_database", false))
    }

    @Test
    fun appUpgradeOrCrashedCheckRestoresTheBundledDatabase() {
        // One second older than the build time, which home treats as the database left over from
        // before an app upgrade.
        appDb.setLastModified(BuildConfig.BUILD_TIME.time - 1000)
        home()
        assertEquals(app.getString(R.string.thanks_updating), ShadowToast.getTextOfLatestToast())
        // The Paris row is gone, so the file was replaced with the bundled one.
        assertTrue(destinations().isEmpty())
        close()

        // Re-adds Paris, because the restore removed it, so the second case can show the same
        // replacement.
        tourRows("INSERT INTO destination (id, name_EN, show) VALUES (1, 'Paris', 1)")
        // Both integrity flags set stand for a check that did not finish, which triggers the
        // second restore.
        prefs.edit().putBoolean("do_integrity_check", true).putBoolean("integrity_check", true).commit()
        home()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome back!"))
        assertTrue(destinations().isEmpty())
        // The restore leaves automatic updates off (the default passed here is true, so the key
        // must hold false).
        assertFalse(prefs.getBoolean("auto_update_database", true))
    }

    @Test
    fun fastConnectionStartsTheBackgroundDownload() {
        // A day ahead, so the start-up restore does not apply and only the connection decides.
        appDb.setLastModified(System.currentTimeMillis() + 86_400_000L)
        online() // the default mobile network is EDGE: too slow
        home()
        // On the slow network no UpdateService is started.
        assertFalse(startedServices().contains(UpdateService::class.java.name))

        wifiAndStaleDatabase()
        home()
        assertTrue(startedServices().contains(UpdateService::class.java.name))
    }

    /**
     * Each call drains the shadow's queue of started services until it returns null, so a second
     * call sees only services started since the first.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
}
