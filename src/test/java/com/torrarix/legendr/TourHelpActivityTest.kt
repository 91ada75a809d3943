/*
 * Drives the tour help screen during a running guided tour. Before each test, tour 30 with steps
 * 40 and 41, an open tour session and the active-tour preferences are written. The activity is
 * then built and its buttons clicked. Confirmation dialogs are accepted through positive, which
 * also drains the main looper so the work posted by the click has run before the asserts. The
 * After hook empties the user database and drops the tour database instance, because both
 * singletons outlive a test.
 */
package com.torrarix.legendr

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.torrarix.legendr.entities.user.TourSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TourHelpActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val users = UserDatabase.getInstance(context)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @After
    fun clear() {
        users.clearAllTables()
        TourDatabase.getInstance(context).close()
        TourDatabase.destroyInstance()
    }

    /** Tour 30 running at step 40, whose next step 41 leads to experience 70; as TourActivity's start leaves it. */
    @Before
    fun runningTour() {
        TestHost.installProviders()
        row("tour", "id" to 30, "mode" to "guide", "nav_id" to 40, "destination_id" to 3, "help_phone" to "+33235000000")
        row("nav", "id" to 40, "tour_id" to 30, "next" to 41)
        row("nav", "id" to 41, "tour_id" to 30, "xp_id" to 70, "previous" to 40)
        // The session starts at progression 0, so the end-of-tour test can see it raised to 100.
        users.tourSessionDao().insert(TourSession().apply { tour_id = 30; putData("mode", "guide"); putData("progression", 0) })
        // commit writes the preferences synchronously, so the activity built next reads them.
        prefs.edit().putInt("active_tour_id", 30).putString("active_tour_mode", "guide").putInt("current_nav_id", 40).commit()
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so posted work
     * and started activities are recorded.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun helpCallsTheOfficeAndForcesTheNextContent() {
        val help = Robolectric.buildActivity(TourHelpActivity::class.java).setup().get()
        // The call button starts an activity whose data URI carries the tour's help_phone as its
        // scheme-specific part.
        help.findViewById<View>(R.id.button_help_call_office).performClick()
        assertEquals("+33235000000", shadowOf(help).nextStartedActivity.data.schemeSpecificPart)

        // Forcing the next content moves current_nav_id from 40 to its next step 41. It sets
        // xp_id_in_range to 41's experience 70 and opens the nav screen.
        help.findViewById<View>(R.id.button_help_no_content).performClick()
        positive()
        assertEquals(NavActivity::class.java.name, shadowOf(help).nextStartedActivity.component?.className)
        assertEquals(41, prefs.getInt("current_nav_id", 0))
        assertEquals(70, prefs.getInt("xp_id_in_range", 0))
    }

    @Test
    fun forcingTheContentStopsOnTheLastStepFound() {
        row("nav", "id" to 41, "tour_id" to 30, "previous" to 40, "next" to 42) // step 42 is not in the database
        val help = Robolectric.buildActivity(TourHelpActivity::class.java).setup().get()
        help.findViewById<View>(R.id.button_help_no_content).performClick()
        positive()
        // The walk stops on 41, the last step found, and no screen is started.
        assertEquals(41, prefs.getInt("current_nav_id", 0))
        assertNull(shadowOf(help).nextStartedActivity)
    }

    @Test
    fun stopAtTheLastStepEndsTheSessionClearsTheTourAndItsDataThenShowsTheSummary() {
        // Step 41 has no next, so the tour is at its end.
        prefs.edit().putInt("current_nav_id", 41).commit() // the last step
        // A media file in destination 3's folder, which ending the tour must delete.
        val media = File(MediaHelper.getAppDirectory(context), "3/a.png").apply { parentFile!!.mkdirs(); writeText("x") }
        val help = Robolectric.buildActivity(TourHelpActivity::class.java).setup().get()
        help.findViewById<View>(R.id.button_terminate_tour).performClick()
        positive()
        val summary = shadowOf(help).nextStartedActivity
        assertEquals(SummaryActivity::class.java.name, summary.component?.className)
        // The latest session for tour 30 is the one the summary was opened with.
        val session = users.tourSessionDao().getLastByTourId(30)!!
        assertEquals(session.id, summary.getIntExtra("tour_session_id", 0))
        // Ending the tour finishes the session at progression 100, resets active_tour_id to 0 and
        // deletes the destination's media.
        assertEquals(true, session.getData("is_finished", false))
        assertEquals(100, session.getData("progression", 0))
        assertEquals(0, prefs.getInt("active_tour_id", 0))
        assertFalse(media.exists())
    }
}
