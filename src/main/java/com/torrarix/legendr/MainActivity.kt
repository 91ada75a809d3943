package com.torrarix.legendr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager

/**
 * The launcher. The first run (pref "firstrun", cleared by the tutorial and set again from the
 * settings) opens the tutorial, later runs the home screen, which routes into a running tour.
 * UpdateActivity comes back here with "EXIT" once the database is installed: the app then closes.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra("EXIT", false)) {
            val firstRun = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstrun", true)
            startActivity(Intent(this, if (firstRun) WelcomeActivity::class.java else HomeActivity::class.java))
        }
        finish()
    }
}
