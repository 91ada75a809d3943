package com.torrarix.legendr

import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun host() {
        TestHost.installProviders()
    }

    @Test
    fun firstRunOpensTheTutorial() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun laterRunOpensTheHomeListing() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("firstrun", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(home.supportFragmentManager.findFragmentByTag("HomeListingFragment"))
    }

    @Test
    fun exitFromTheUpdateClosesTheApp() {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            android.content.Intent().putExtra("EXIT", true)).setup().get()
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.isFinishing)
    }
}
