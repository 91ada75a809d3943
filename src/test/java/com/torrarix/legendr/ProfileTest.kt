/*
 * Drives the profile tab of HomeActivity under Robolectric against the back office given by
 * BackOfficeRule: badges computed from uploaded sessions, Google sign-in, leaving during the
 * account check, replacing a stored user, failed sign-ins and app feedback. Tests seed
 * preferences, the user database and back office data before openProfile, because the profile
 * reads that state when it is shown. Clicks post work, so each click is followed by idling the
 * main looper or by TestHost.waitFor polling until the expected view or record exists.
 */
package com.torrarix.legendr

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.User
import com.torrarix.legendr.network.BackOffice
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Gives each test a fresh back office: files go into its dataDir, records are seeded with
     * uploaded and read back with server.records.
     */
    @get:Rule
    val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val db = UserDatabase.getInstance(context)
    /**
     * Set by openProfile, which must run before dialog, signIn or signInButtonText.
     */
    private lateinit var home: HomeActivity

    @Before
    fun host() = TestHost.installProviders()

    @After
    fun close() = closeDatabases()

    private fun openProfile() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_profile
        // Either view ends the wait: a stored user gives the display_name card, otherwise the
        // sign_in button shows, and the tests cover both.
        TestHost.waitFor { home.findViewById<View>(R.id.display_name) != null || home.findViewById<View>(R.id.sign_in) != null }
    }

    private fun dialog(tag: String): View {
        // The wait is on the fragment's view and not just its tag, since the fragment can exist
        // before its view does; requireView below then cannot fail.
        TestHost.waitFor { (home.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return (home.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun clickDialogButton(id: Int) {
        // Acts on the most recent dialog only, so callers must click in the order the dialogs
        // open.
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The sign-in button, the privacy briefing, the method chooser; then the sign-in stand-in answers. */
    private fun signIn(answer: Intent, keepOrders: Boolean? = null) {
        home.findViewById<View>(R.id.sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // When asked, the keep-orders question comes first: positive keeps the orders, negative
        // drops them, and null skips this step.
        if (keepOrders != null) clickDialogButton(if (keepOrders) R.id.button_positive else R.id.button_negative)
        clickDialogButton(R.id.button_positive)
        // Picks the first entry of the method chooser, which starts the sign-in activity for a
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val request = shadowOf(home).nextStartedActivityForResult
        // The request must be a sign-in; answering it with RESULT_OK and chosen extras is how
        // tests pick success, refusal, cancel or failure.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    private fun account(email: String) = Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-of-$email")

    /**
     * Yields the text "null" when no button is found, because toString is called on a nullable
     * result, so a wait on a button text keeps polling.
     */
    private fun signInButtonText() = home.findViewById<Button>(R.id.sign_in)?.text.toString()

    @Test
    fun signedInCardShowsTheBackOfficeBadgesTheirDialogAndABadgesDetails() {
        // Three levels of one badge, all counting finished tour sessions: bronze needs 1, silver
        // 5, and gold two criteria of 9 and 1.
        File(backOffice.dataDir, "badges.json").writeText("""[{"name": "badge_explorer", "levels": [
            {"name": "level_bronze", "icon": "badge_bronze", "criterias": [{"name": "criteria_finished_tours", "goal": 1, "count": "tour_session", "where": {"is_finished": true}}]},
            {"name": "level_silver", "icon": "badge_silver", "criterias": [{"name": "criteria_finished_tours", "goal": 5, "count": "tour_session", "where": {"is_finished": true}}]},
            {"name": "level_gold", "icon": "badge_silver", "criterias": [{"name": "criteria_finished_tours", "goal": 9, "count": "tour_session", "where": {"is_finished": true}},
                {"name": "criteria_finished_tours", "goal": 1, "count": "tour_session", "where": {"is_finished": true}}]}]}]""")
        // One finished session of user u1: enough for bronze and 1 of silver's 5.
        backOffice.uploaded("tour_session", """{"id": 1, "tour_id": 7, "user_id": "u1", "device_id": "d", "data": {"is_finished": true}}""")
        prefs.edit().putString("logged_user_id", "u1").commit()
        db.userDao().insert(User().apply { json_data = """{"id": "u1", "firstname": "Ann", "lastname": "Lee"}""" })
        openProfile()

        TestHost.waitFor { home.findViewById<LinearLayout>(R.id.badge_listing).childCount == 1 }
        assertEquals("Ann Lee", home.findViewById<android.widget.TextView>(R.id.display_name).text.toString())
        assertEquals(View.GONE, home.findViewById<View>(R.id.badges_hint).visibility)
        val strip = home.findViewById<LinearLayout>(R.id.badge_listing).getChildAt(0)
        // Progress 2 of max 10 matches one of silver's five sessions: 1/5 of 10 is 2.
        assertEquals(listOf(2, 10), strip.findViewById<ProgressBar>(R.id.progress_bar).let { listOf(it.progress, it.max) })
        assertEquals("level_bronze", (db.userDao().getLast()!!.getData("badges") as JSONArray).getJSONObject(0).getString("current_level"))

        home.findViewById<View>(R.id.badge_more).performClick()
        val all = dialog("ProfileBadgeDialogFragment")
        val item = all.findViewById<LinearLayout>(R.id.badge_listing).getChildAt(0)
        // Blank lines are dropped so only the visible texts are compared: the bronze level's name,
        // the criterion with silver's goal 5, and 1/5.
        assertEquals("Explorateur bronze\nParcours terminés : 5\n1/5", item.texts().lines().filter { it.isNotBlank() }.joinToString("\n"))

        item.performClick()
        val details = dialog("ProfileBadgeDetailsDialogFragment")
        val levels = details.findViewById<LinearLayout>(R.id.profile_badge_details_vertical_ll)
        // Each level is listed with its criteria, bronze with goal 1 and silver with goal 5; on
        // failure the message prints all the texts.
        assertTrue(details.texts(), details.texts().contains("Explorateur bronze\n* Parcours terminés : 1") && details.texts().contains("Explorateur argent\n* Parcours terminés : 5"))
        // Of the three level rows only the first icon carries a color filter.
        assertNotNull(levels.getChildAt(0).findViewById<ImageView>(R.id.badge_icon).colorFilter)
        assertNull(levels.getChildAt(1).findViewById<ImageView>(R.id.badge_icon).colorFilter)
        assertNull(levels.getChildAt(2).findViewById<ImageView>(R.id.badge_icon).colorFilter)
    }

    @Test
    fun googleSignInIsCheckedByTheBackOfficeStoredShownAndKeepsTheOrdersOnTheAccount() {
        prefs.edit().putString("anon_user_id", "anon-1").putString("device_id", "dev-1").commit()
        db.ordersDao().insert(Orders().apply { tour_id = 7; sync_state = true })
        backOffice.uploaded("orders", """{"id": 4, "tour_id": 7, "user_id": "anon-1", "device_id": "dev-1"}""")
        openProfile()

        // A 6 by 6 PNG in the back office data, so the profile picture can be recognised by its
        // bitmap width.
        val photo = File(backOffice.dataDir, "cdn/ann.png").apply { parentFile!!.mkdirs(); ImageIO.write(BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", this) }
        // The photo URL is the BackOffice.PROPERTY system property plus the file name; keepOrders
        // = true keeps the orders.
        signIn(account("ann@example.org").putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ann").putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Lee")
            .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, System.getProperty(BackOffice.PROPERTY) + "/" + photo.name), keepOrders = true)
        TestHost.waitFor { home.findViewById<View>(R.id.display_name) != null }
        assertEquals("Ann Lee", home.findViewById<android.widget.TextView>(R.id.display_name).text.toString())
        // Picasso delivers its batch after a delay: the clock runs on
        TestHost.waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); (home.findViewById<ImageView>(R.id.profile_image).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width == 6 }

        // Exactly one user record was created on the back office; single throws otherwise.
        val id = backOffice.server.records("users").single().asJsonObject["id"].asString
        assertEquals(id, prefs.getString("logged_user_id", null))
        assertEquals("ann@example.org", db.userDao().getLast()!!.getData("email"))
        // No order is left locally, and the back office order now points at the new user id
        // instead of anon-1.
        assertEquals(0, db.ordersDao().count())
        assertEquals(id, backOffice.server.records("orders").single().asJsonObject["user_id"].asString)
    }

    @Test
    fun leavingTheProfileBeforeTheBackOfficeAnswers() {
        openProfile()
        signIn(account("ann@example.org"))
        // Gives the back office check time to start before the tab changes.
        Thread.sleep(300) // the check is under way
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_history
        home.supportFragmentManager.executePendingTransactions()
        // The check still finishes after leaving; the extra sleep and idle let its result reach
        // the main thread.
        TestHost.waitFor { prefs.contains("logged_user_id") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The late answer must leave the history tab resumed.
        assertTrue(home.supportFragmentManager.findFragmentByTag("HomeHistoryFragment")!!.isResumed)
    }

    @Test
    fun aNewSignInReplacesTheStoredUser() {
        db.userDao().insert(User().apply { json_data = """{"id": "old", "email": "old@example.org"}""" })
        openProfile()
        signIn(account("ann@example.org"))
        TestHost.waitFor { home.findViewById<View>(R.id.display_name) != null }
        // The newest row belongs to the new account, not the old one.
        assertEquals("ann@example.org", db.userDao().getLast()!!.getData("email"))
    }

    @Test
    fun refusedCancelledAndFailedSignInsSayWhyOnTheButton() {
        openProfile()
        // No id token: the button reads ACCESS DENIED and neither a logged id nor a user row is
        // stored.
        signIn(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.org"))
        TestHost.waitFor { signInButtonText() == "ACCESS DENIED" }
        assertTrue(!prefs.contains("logged_user_id") && db.userDao().getLast() == null)

        // An empty answer counts as cancelled: the button shows its standard text again.
        signIn(Intent())
        assertEquals(context.getString(R.string.common_signin_button_text), signInButtonText())
        // Status code 10 is shown as is in the button text.
        signIn(Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 10))
        assertEquals("Failed with error code : 10", signInButtonText())
    }

    @Test
    fun appFeedbackIsSentAndAHighRatingAsksTheStoreForAReview() {
        prefs.edit().putString("device_id", "dev-1").putString("anon_user_id", "anon-1").commit()
        openProfile()
        home.findViewById<View>(R.id.rate_us).performClick()
        var rate = dialog("UserFeedbackSubFragment")
        rate.findViewById<RatingBar>(R.id.rating_bar).rating = 2f
        // With 2 stars and no comment, submitting only shows the comment hint toast.
        rate.findViewById<View>(R.id.rate_submit_button).performClick()
        assertEquals(context.getString(R.string.user_feedback_enter_comment_hint), ShadowToast.getTextOfLatestToast())
        rate.findViewById<EditText>(R.id.comment).setText("Trop de marche")
        rate.findViewById<View>(R.id.rate_submit_button).performClick()
        TestHost.waitFor { backOffice.server.records("feedback").size() == 1 }
        val sent = backOffice.server.records("feedback")[0].asJsonObject
        // Values are compared as strings; xp_id is 0 for feedback given from the profile.
        assertEquals(listOf("Trop de marche", "2", "0", "anon-1", "dev-1"),
            listOf("comment", "rating", "xp_id", "user_id", "device_id").map { sent[it].asString })
        TestHost.waitFor { home.supportFragmentManager.findFragmentByTag("UserFeedbackSubFragment") == null }

        home.findViewById<View>(R.id.rate_us).performClick()
        rate = dialog("UserFeedbackSubFragment")
        rate.findViewById<RatingBar>(R.id.rating_bar).rating = 5f
        // At 5 stars the comment and submit controls hide and the review button shows instead.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.comment, R.id.rate_submit_button, R.id.rate_review_button).map { rate.findViewById<View>(it).visibility })
        // No store here: its review service can't be bound
        shadowOf(context).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        // The review service cannot be bound, yet the click still closes the dialog.
        rate.findViewById<View>(R.id.rate_review_button).performClick()
        TestHost.waitFor { home.supportFragmentManager.findFragmentByTag("UserFeedbackSubFragment") == null }
        // The review path sends no second feedback record.
        assertEquals(1, backOffice.server.records("feedback").size())
    }
}
