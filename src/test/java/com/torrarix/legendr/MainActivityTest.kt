/*
 * Drives the first run. MainActivity hands off to WelcomeActivity, the tutorial is skipped to its
 * last page, and "get started" either shows a permission dialog or goes straight back to
 * MainActivity, depending on which permissions the shadow application holds. Permission results
 * are fed in by calling onRequestPermissionsResult directly with request code 100, the code the
 * dialog's continue button is checked to use. A separate test reads a tutorial page's constraint
 * parameters under the landscape qualifier.
 */
package com.torrarix.legendr

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The order matters: the two storage permissions come first, so copyOf(2) in the last test
     * takes exactly them.
     */
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)

    @Before
    fun host() {
        // Runs before each test, ahead of any activity being built.
        TestHost.installProviders()
    }

    /** The tutorial, skipped to its last page, where "get started" asks for the permissions. */
    private fun tutorialGetStarted(): WelcomeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On a first run, MainActivity starts the tutorial and finishes itself.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component?.className)
        assertTrue(main.isFinishing)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, next).setup().get()
        // The pager has five pages, so the last one has index 4.
        assertEquals(5, welcome.findViewById<ViewPager>(R.id.screen_viewpager).adapter!!.count)
        welcome.findViewById<View>(R.id.tv_skip).performClick()
        // Idling lets the skip scroll settle before currentItem is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, welcome.findViewById<ViewPager>(R.id.screen_viewpager).currentItem)
        // "Get started" is visible only on the last page; clicking it starts the permission flow.
        welcome.findViewById<View>(R.id.btn_get_started).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return welcome
    }

    /** The permission dialog shown, with its title; "continue" makes the platform request. */
    private fun continueDialog(welcome: WelcomeActivity, title: Int) {
        // Takes the most recent dialog, which is the one "get started" just opened.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(title), dialog.findViewById<TextView>(R.id.textView_title).text.toString())
        dialog.findViewById<View>(R.id.button_positive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirms that the platform request went out with code 100, the code the tests then pass
        // back to onRequestPermissionsResult.
        assertEquals(100, shadowOf(welcome).lastRequestedPermission.requestCode)
    }

    @Test
    fun firstRunOpensTheTutorial() {
        val welcome = tutorialGetStarted()
        continueDialog(welcome, R.string.perm_location_title)
        // Granting in the shadow as well keeps the app's own permission checks in line with the
        // result passed next.
        shadowOf(app).grantPermissions(*permissions)
        // One result per requested permission, all granted.
        welcome.onRequestPermissionsResult(100, permissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })

        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(welcome.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The restarted MainActivity now goes on to HomeActivity instead of the tutorial.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The home screen shows its listing fragment under this tag once the looper has run.
        assertNotNull(home.supportFragmentManager.findFragmentByTag("HomeListingFragment"))
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTheTutorialPutsTheTitleAboveTheIcon() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get().apply { layOut() }
        val pager = welcome.findViewById<ViewPager>(R.id.screen_viewpager)
        // Takes the first attached page that has a tutorial icon; pages without one are passed
        // over.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(R.id.tutorial_icon) != null }
        val title = page.findViewById<View>(R.id.intro_title).layoutParams as ConstraintLayout.LayoutParams
        val icon = page.findViewById<View>(R.id.tutorial_icon).layoutParams as ConstraintLayout.LayoutParams
        // The title's top is pinned to the parent, and the icon's top is pinned to the title's
        // bottom, so in landscape the title sits above the icon.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, title.topToTop)
        assertEquals(R.id.intro_title, icon.topToBottom)
    }

    @Test
    fun permissionDialogsFollowWhatIsGranted() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Nothing granted: the location dialog; a refusal the system keeps opens the app's settings.
        var welcome = tutorialGetStarted()
        continueDialog(welcome, R.string.perm_location_title)
        // All three denied: the welcome screen opens the app's details settings and stays open.
        welcome.onRequestPermissionsResult(100, permissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(welcome).nextStartedActivity.action)
        assertFalse(welcome.isFinishing)
        // The default is true, so this passes whether firstrun is absent or still holds true.
        assertTrue(prefs.getBoolean("firstrun", true))

        // Storage granted: straight into the app, no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With storage already granted, "get started" returns to MainActivity without any dialog
        // and clears firstrun.
        welcome = tutorialGetStarted()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component?.className)
        assertFalse(prefs.getBoolean("firstrun", true))

        // Location only: the storage dialog; refused, the app opens all the same.
        prefs.edit().putBoolean("firstrun", true).commit()
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        welcome = tutorialGetStarted()
        // With only location held, the dialog asks for storage instead.
        continueDialog(welcome, R.string.perm_storage_title)
        // copyOf(2) keeps the two storage permissions and requireNoNulls turns the result into a
        // non-null array; both are reported denied.
        welcome.onRequestPermissionsResult(100, permissions.copyOf(2).requireNoNulls(), IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component?.className)
    }
}
