/*
 * Checks SummaryActivity, the screen shown when a tour is quit, for a seeded finished guide tour:
 * its listing and total distance, the share and form buttons, a rating that CloudService uploads
 * to the back office, reopening the tour and going back to the history tab. A developer test
 * deletes the tour's media and the session, and a last test covers a missing or unknown session
 * id. finishedGuideTour writes nav, experience and translation rows into the tour database and one
 * session into the user database before the activity is built.
 */
package com.torrarix.legendr

import android.content.Intent
import android.view.View
import android.widget.RatingBar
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {
    @get:Rule
    val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val db = UserDatabase.getInstance(context)

    @Before
    fun host() = TestHost.installProviders()

    @After
    fun close() = closeDatabases()

    /** The summary as the tour screens open it when the tour is quit. */
    private fun summary(sessionId: Int) = Robolectric.buildActivity(SummaryActivity::class.java,
        Intent(context, SummaryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("tour_session_id", sessionId)).setup().get()

    /** A finished guide tour of two steps, 120 m and 80 m, to two experiences. */
    private fun finishedGuideTour() {
        writeTourRows(mode = "guide", navId = 1)
        val sql = TourDatabase.getInstance(context).openHelper.writableDatabase
        // Nav 1 leads to nav 2 (next = 2) and nav 2 has next = 0; their distances 120 and 80 add
        // up to the 200m shown.
        sql.execSQL("INSERT INTO nav (id, tour_id, xp_id, distance, next) VALUES (1, 7, 11, 120, 2), (2, 7, 12, 80, 0)")
        // Each experience title is a translation id, resolved by the translation rows below.
        sql.execSQL("INSERT INTO xp (id, title, lang) VALUES (11, 110, 'fr'), (12, 120, 'fr')")
        sql.execSQL("INSERT INTO translation (id, lang, content) VALUES (110, 'fr', 'Le mur des canuts'), (120, 'fr', 'La cour des voraces')")
        // Session 9 is stored as synced and finished.
        db.tourSessionDao().insert(TourSession().apply { id = 9; tour_id = 7; sync_state = true; putData("is_finished", true) })
    }

    @Test
    fun summaryListsTheTourSharesSavesAndSyncsTheRatingReopensAndGoesBackToHistory() {
        finishedGuideTour()
        val summary = summary(9)

        assertEquals("Les traboules", summary.title)
        // Experience titles in nav order, then the total distance 120 + 80 = 200m.
        assertEquals("- Le mur des canuts\n- La cour des voraces\n\n\nVous avez parcouru au total 200m", summary.findViewById<TextView>(R.id.xp_listing_tv).text)
        assertEquals(View.VISIBLE, summary.findViewById<View>(R.id.congratulation_title).visibility)
        assertEquals(View.GONE, summary.findViewById<View>(R.id.cardview_delete_data).visibility)

        summary.findViewById<View>(R.id.button_share).performClick()
        // Sharing goes through an outer intent: the share itself is its EXTRA_INTENT.
        val share = shadowOf(summary).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Je viens de terminer un parcours à Lyon !", share.getStringExtra(Intent.EXTRA_TEXT))
        for (form in listOf(R.id.button_city_vote, R.id.button_feedback)) {
            summary.findViewById<View>(form).performClick()
            assertTrue(shadowOf(summary).nextStartedActivity.dataString!!.startsWith("https://docs.google.com/forms/"))
        }

        // Rating shows a thanks toast; the service run below then uploads the session.
        summary.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        assertEquals("Merci !", ShadowToast.getTextOfLatestToast())
        val service = Robolectric.buildService(CloudService::class.java).create().startCommand(0, 1).get()
        // Waits until the service stops itself with no unsynced session left; the single uploaded
        // record carries the 4-star rating.
        TestHost.waitFor { shadowOf(service).isStoppedBySelf && db.tourSessionDao().getBySyncState(false).isEmpty() }
        assertEquals(4.0, backOffice.server.records("tour_session").single().asJsonObject["data"].asJsonObject["rating"].asDouble, 0.0)

        summary.findViewById<View>(R.id.button_open_tour).performClick()
        val reopen = shadowOf(summary).nextStartedActivity
        assertEquals(TourActivity::class.java.name, reopen.component!!.className)
        assertEquals(7, reopen.getIntExtra("tour_id", 0))

        // Back on a summary starts an intent that, given to HomeActivity, opens the history tab.
        val back = Robolectric.buildActivity(SummaryActivity::class.java, summary.intent).setup().get()
        back.onBackPressed()
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(back).nextStartedActivity).setup().get()
        TestHost.waitFor { home.supportFragmentManager.findFragmentById(R.id.flContent) is HomeHistoryFragment }
    }

    @Test
    fun developerDeletesTheTourDataAndTheSyncedSession() {
        finishedGuideTour()
        // Developer mode and keep_data_on_phone; without them, as in the first test, the
        // delete-data card stays hidden.
        prefs.edit().putBoolean("developer_mode", true).putBoolean("keep_data_on_phone", true).commit()
        val media = File(MediaHelper.getAppDirectory(context), "2").apply { mkdirs() }
        val summary = summary(9)

        // Deleting the tour data removes that media folder and hides the card.
        summary.findViewById<View>(R.id.button_delete_data).performClick()
        assertFalse(media.exists())
        assertEquals(View.GONE, summary.findViewById<View>(R.id.cardview_delete_data).visibility)

        val list = summary.findViewById<android.widget.LinearLayout>(R.id.summary_vertical_ll)
        // The last entry of the summary list deletes the session and returns to home.
        list.getChildAt(list.childCount - 1).performClick()
        assertTrue(db.tourSessionDao().getAll().isEmpty())
        assertEquals(HomeActivity::class.java.name, shadowOf(summary).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMissingOrUnknownSessionIsReported() {
        // Id 0 is reported as unset and an unknown id by its number, each in a toast.
        summary(0)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("tour_session_id is not set properly"))
        summary(404)
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("404 session not found"))
    }
}
