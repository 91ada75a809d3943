/*
 * Acts as the main hub screen. On creation it starts the cloud service and sets up the toolbar and
 * bottom navigation. It then refreshes the local database from several sources: an app upgrade, a
 * newer downloaded copy in the external cache, or a background download when the connection is
 * fast and the database file was not modified today. Next it may run an integrity check, and
 * finally it puts a listing or history fragment into flContent. The bottom navigation, back
 * handling and GPS result also swap fragments in flContent, by tag. Preferences carry the shared
 * state. auto_update_database gates automatic updates, and integrity_check marks a check in
 * progress. active_tour_id, active_tour_mode and current_nav_id send onResume to a tour screen.
 */
package com.torrarix.legendr

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import android.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.torrarix.legendr.network.CloudService
import com.torrarix.legendr.network.CloudServiceHelper
import com.torrarix.legendr.network.UpdateService
import java.io.File
import java.text.SimpleDateFormat

class HomeActivity : FragmentActivity() {

    val LOG by logger()

    private val mSP : SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this@HomeActivity);
    }

    /**
     * Assigned only in the legendr flavor. Reading it in any other flavor throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var firebaseAnalytics: com.google.firebase.analytics.FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LOG.info("onCreate")
        if (BuildConfig.FLAVOR == "legendr") {
            firebaseAnalytics = Firebase.analytics
        }
        // startService throws IllegalStateException when the app may not start a service at that
        // moment. The failure is only printed and creation goes on.
        try {
            startService(Intent(this, CloudService::class.java))
        } catch (ignored: IllegalStateException) {
            ignored.printStackTrace()
        }
        setContentView(R.layout.home_activity)

        // Custom Toolbar
        val myToolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (null != myToolbar) {
            setActionBar(myToolbar)
        }
        setupBottomNavigationBar()

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        updateDatabaseOnAppUpgrade()

        if (mSP.getBoolean("auto_update_database", true)) {
            LOG.info("check if db is available on disk...")
            val file = File( externalCacheDir.toString() + "/database.db")
            if (file.exists()) {
                val fileAppDB = getDatabasePath("database.db")
                val lastModifiedDate = fileAppDB.lastModified()
                val lastModifiedDownload = file.lastModified()
                // The downloaded copy is applied only if it is newer than the installed file. For
                // example, a download modified after the database was last written is imported,
                // while an older one is just deleted.
                if (lastModifiedDownload > lastModifiedDate) {
                    LOG.info("db file exists, do update")
                    // The flag is off during the import and switched back on after it. If the
                    // process dies mid-import, the flag stays false, so later launches show the
                    // update snackbar instead of downloading on their own.
                    mSP.edit().putBoolean("auto_update_database", false).apply()
                    if (TourDatabase.updateDatabaseFromFile(this, file)) {
                        Toast.makeText(this, "Données mises à jour", Toast.LENGTH_SHORT).show()
                    }
                    mSP.edit().putBoolean("auto_update_database", true).apply()
                }
                // The cached copy is deleted whether or not it was applied.
                file.delete()
            } else {
                LOG.info("db file does not exists")
            }
        }

        // Only the presence of the key matters here, not its value.
        if (mSP.contains("do_integrity_check")) {
            checkDatabaseIntegrity()
        }

        if (DetectConnection.checkInternetConnection(this)) {
            val connectivityManager =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            val mobileNetworkInfo = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
            val wifiInfo = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            // An update is considered only when a connected mobile or Wi-Fi network is judged fast
            // by CloudServiceHelper.
            if ((mobileNetworkInfo != null
                        && mobileNetworkInfo.isConnected
                        && CloudServiceHelper.isConnectionFast(
                    mobileNetworkInfo.type,
                    mobileNetworkInfo.subtype
                ))
                || (wifiInfo != null
                        && wifiInfo.isConnected
                        && CloudServiceHelper.isConnectionFast(
                    wifiInfo.type,
                    wifiInfo.subtype
                ))
            ) {

                val fileAppDB = getDatabasePath("database.db")
                val lastModifiedDate = fileAppDB.lastModified()
                val currentTime = System.currentTimeMillis()
                // Compares calendar days in the default time zone. A database modified late
                // yesterday and a check just after midnight give different strings and trigger an
                // update. A file modified an hour ago on the same day does not.
                val sdf = SimpleDateFormat("yyyyMMdd")
                val lastModifiedString = sdf.format(lastModifiedDate)
                val currentTimeString = sdf.format(currentTime)
                if (lastModifiedString != currentTimeString) {
                    if (mSP.getBoolean("auto_update_database", true)) {
                        LOG.info("Do upgrade by background download of db")
                        try {
                            startService(Intent(this, UpdateService::class.java))
                        } catch (ignored: IllegalStateException) {
                            ignored.printStackTrace()
                        }
                    } else {
                        // With automatic updates off, a snackbar stays up until acted on. Its
                        // action opens UpdateActivity with CLEAR_TOP and finishes this activity.
                        val snackBar: Snackbar = Snackbar.make(
                            findViewById(R.id.flContent),
                            getString(R.string.update_available),
                            Snackbar.LENGTH_INDEFINITE
                        ).setAction(
                            getString(R.string.download),
                            {
                                startActivity(
                                    Intent(
                                        this@HomeActivity,
                                        UpdateActivity::class.java
                                    ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                )
                                this.finish()
                            })
                        snackBar.view.elevation = 0f
                        snackBar.show()
                    }
                }
            }
        }

        // The first fragment is placed only when the layout has flContent. This runs on recreation
        // too, replacing whatever was restored.
        if (null != findViewById<View?>(R.id.flContent)) {
            val extras = intent.extras
            var fragmentToLoad: String? = null
            if (extras != null) {
                fragmentToLoad = extras.getString("fragment_to_load")
            }
            // Only the extra value HomeHistoryFragment opens history. An absent or other value
            // opens the listing.
            if (fragmentToLoad != null && fragmentToLoad == "HomeHistoryFragment") {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeHistoryFragment(), "HomeHistoryFragment")
                    .commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeListingFragment(), "HomeListingFragment")
                    .commit()
            }
        }
    }

    /**
     * Uses integrity_check as a crash marker. It is set before the database is opened and queried
     * for id 1, and removed afterwards. If the marker is already present on entry, the previous
     * check never completed, so the database is reverted, the user is warned and automatic updates
     * are turned off.
     */
    private fun checkDatabaseIntegrity() {
        LOG.info("checkDatabaseIntegrity");
        if (mSP.contains("integrity_check")) {
            TourDatabase.revertDatabase(this)
            Toast.makeText(this,
                "Welcome back! A crash just happened, hope you're okay. Please consider updating the app from the PlayStore",
                Toast.LENGTH_LONG).show()
            // This branch leaves do_integrity_check in place, so the next launch runs the check
            // again on the reverted database.
            mSP.edit().remove("integrity_check").apply()
            mSP.edit().putBoolean("auto_update_database", false).apply()
        } else {
            mSP.edit().putBoolean("integrity_check", true).apply()
            val db = TourDatabase.getInstance(this)
            if (db.isOpen) {
                db.destinationDao().getById(1);
            }
            db.close()
            TourDatabase.destroyInstance()
            mSP.edit().remove("integrity_check").apply()
            // Removing do_integrity_check makes a successful check run once per request.
            mSP.edit().remove("do_integrity_check").remove("integrity_check").apply()
        }
    }

    private fun updateDatabaseOnAppUpgrade() {
        LOG.info("updateDatabaseOnAppUpgrade");
        val fileAppDB = getDatabasePath("database.db")
        val lastModifiedDate = fileAppDB.lastModified()
        // Both values are epoch milliseconds. A build newer than the database file's last change
        // counts as an upgrade. A missing file reports 0 from lastModified, so it always counts.
        if (BuildConfig.BUILD_TIME.time > lastModifiedDate) {
            // new update detected
            TourDatabase.revertDatabase(this)
            Toast.makeText(this, R.string.thanks_updating, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Each tab replaces flContent under its own tag, which onBackPressed later looks up.
        // Returning true marks the tab as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.home_menu_item_destination_listing -> supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeListingFragment(), "HomeListingFragment").commit()
                R.id.home_menu_item_destination_map ->  supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeDestinationMapFragment(), "HomeDestinationMapFragment").commit()
                R.id.home_menu_item_history ->  supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeHistoryFragment(), "HomeHistoryFragment").commit()
                // Profile opens only in the legendr flavor with sign-in not disabled. Otherwise
                // the same tab shows settings.
                R.id.home_menu_item_profile ->
                    if (BuildConfig.FLAVOR == "legendr" && ! mSP.getBoolean("signin_disabled", false)) {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.flContent, ProfileFragment(), "ProfileFragment").commit()
                    } else {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.flContent, SettingsFragment(), "SettingsFragment").commit()
                    }
                else -> LOG.info( "bottomnavigation selected item is not available");
            }
            true
        }
        // In the seineeure flavor the map tab is hidden, disabled and then removed from the menu.
        if (("seineeure" == BuildConfig.FLAVOR) && null != bottomNavigationView.menu.findItem(
                R.id.home_menu_item_destination_map)
        ) {
            LOG.info("setupBottomNavigationBar: removing nav_menu_item_map");
            bottomNavigationView.menu.findItem(R.id.home_menu_item_destination_map).isVisible = false
            bottomNavigationView.menu.findItem(R.id.home_menu_item_destination_map).isEnabled = false
            bottomNavigationView.menu.removeItem(R.id.home_menu_item_destination_map)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow follows the same path as the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        LOG.info("onResume")
        super.onResume()
        // A non-zero active_tour_id means a tour is in progress. All activities in the task are
        // closed and a tour screen is opened. An empty or guide mode ends at NavActivity and
        // around ends at TargetActivity. Any other mode starts nothing after the task is closed.
        if (mSP.getInt("active_tour_id", 0) != 0) {
            finishAffinity()
            if (mSP.getString("active_tour_mode", "")!!.isEmpty() || mSP.getString(
                    "active_tour_mode",
                    ""
                ) == "guide"
            ) {
                if (0 == mSP.getInt("current_nav_id", 0)) {
                    if (mSP.getString("active_tour_mode", "") == "around") {
                        startActivity(Intent(this, TargetActivity::class.java))
                    } else {
                        startActivity(Intent(this, NavActivity::class.java))
                    }
                } else {
                    startActivity(Intent(this, NavActivity::class.java))
                }
            } else if (mSP.getString("active_tour_mode", "") == "around") {
                startActivity(Intent(this, TargetActivity::class.java))
            }
        } else {
            // With no active tour, focus is cleared so no field keeps the keyboard target.
            currentFocus?.clearFocus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LOG.info("onActivityResult : requestCode (${requestCode}) resultCode (${resultCode})");
        // After the user accepts the GPS prompt, the listing is rebuilt. The main thread waits one
        // second first.
        if (requestCode == GpsUtils.GPS_REQUEST && resultCode == RESULT_OK) {
            //Refresh your content here
            Toast.makeText(applicationContext, R.string.please_wait, Toast.LENGTH_SHORT).show()
            SystemClock.sleep(1000)
            // A transaction on a destroyed activity or fragment manager would throw, so it is
            // skipped.
            if (isDestroyed || supportFragmentManager.isDestroyed) {
                return;
            }
            try {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, HomeListingFragment(), "HomeListingFragment").commit()
            } catch (exc : RuntimeException) {
                Toast.makeText(applicationContext, R.string.error_occurred, Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        LOG.info("onBackPressed")
        val homeListingFragment = supportFragmentManager.findFragmentByTag("HomeListingFragment")
                as HomeListingFragment?
        if (null != homeListingFragment && homeListingFragment.isVisible) {
            finishAffinity()
        } else {
            val settingFragment = supportFragmentManager.findFragmentByTag("SettingsFragment")
                    as SettingsFragment?
            if (null != settingFragment && settingFragment.isVisible &&
                BuildConfig.FLAVOR == "legendr" && ! mSP.getBoolean("signin_disabled", false)) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.flContent, ProfileFragment(), "ProfileFragment").commit()
                return
            }
            // Any other screen falls back to the listing, and the bottom bar's highlighted tab is
            // set to match it.
            supportFragmentManager.beginTransaction()
                .replace(R.id.flContent, HomeListingFragment(), "HomeListingFragment").commit()
            val bottomNavigationView =
                findViewById<BottomNavigationView?>(R.id.bottom_navigation)
            if (null != bottomNavigationView) {
                bottomNavigationView.selectedItemId = R.id.home_menu_item_destination_listing
            }
        }
    }
}
