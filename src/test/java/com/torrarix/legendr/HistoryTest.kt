/*
 * Runs the history pages of HomeActivity against the BackOfficeRule server. Each test seeds data
 * first, either through uploaded() as another device would post it or straight into the user
 * database. openHistory() then shows the tab and pullToRefresh() starts a refresh, whose results
 * are read from the database and from the laid-out cards of tab(). The cases cover a signed-in
 * refresh that fills both tabs, no sign-in, an answer that cannot be read, leaving mid-refresh and
 * an unreachable back office. The top-level helpers are shared with other tests and reset the
 * databases after each one.
 */
package com.torrarix.legendr

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.TourSession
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
import java.net.HttpURLConnection
import java.net.URL

/** The texts shown in a view tree, one a line. */
internal fun View.texts(): String = when (this) {
    is TextView -> if (visibility == View.VISIBLE) text.toString() else ""
    is ViewGroup -> (0 until childCount).joinToString("\n") { getChildAt(it).texts() }
    else -> ""
}

/** Tour 7 "Les traboules" (French) of destination 2 "Lyon", in the tour database. */
internal fun writeTourRows(mode: String = "guide", navId: Int = 0) {
    // Writes through the Room open helper with raw SQL, skipping the DAOs. mode and navId are
    // bound as arguments.
    val sql = TourDatabase.getInstance(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
    sql.execSQL("INSERT INTO destination (id, name_FR, name_EN, show) VALUES (2, 'Lyon', 'Lyon', 1)")
    // The tour's name column holds 70, the translation id to which the next row gives a French
    // text.
    sql.execSQL("INSERT INTO tour (id, name, lang, destination_id, mode, nav_id, show) VALUES (7, 70, 'fr', 2, ?, ?, 1)", arrayOf(mode, navId))
    sql.execSQL("INSERT INTO translation (id, lang, content) VALUES (70, 'fr', 'Les traboules')")
}

/** A layout pass of the window, as a frame would do. */
internal fun android.app.Activity.layOut() = window.decorView.run {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** What another device of the user uploaded to the back office. */
internal fun BackOfficeRule.uploaded(kind: String, body: String) {
    // Goes straight to the test server rather than through CloudServiceHelper, so the body is sent
    // exactly as written. Opening the output stream makes the request a POST.
    val connection = URL("http://127.0.0.1:${server.port()}/API/$kind").openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
    // A rejected seed fails here rather than later in the test.
    assertEquals(200, connection.responseCode)
}

/** Closes the tour and user databases the screens opened, as the app does before it replaces them. */
internal fun closeDatabases() {
    TourDatabase.getInstance(RuntimeEnvironment.getApplication()).close()
    TourDatabase.destroyInstance()
    // The user database keeps its instance and only loses its rows.
    UserDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables()
}

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val backOffice = BackOfficeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val db = UserDatabase.getInstance(context)

    @Before
    fun host() = TestHost.installProviders()

    @After
    fun close() = closeDatabases()

    private fun openHistory(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        writeTourRows()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_history
        TestHost.waitFor { home.findViewById<View>(R.id.swipe_layout) != null }
        return home
    }

    private fun pullToRefresh(home: HomeActivity): SwipeRefreshLayout {
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // Setting isRefreshing by hand does not call the listener, so the private mListener is
        // read by reflection and called as a real pull would call it.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }

    /** The card list of one history tab (0 orders, 1 sessions), laid out. */
    private fun tab(home: HomeActivity, position: Int): RecyclerView {
        home.findViewById<ViewPager2>(R.id.history_viewpager).setCurrentItem(position, false)
        val page = if (position == 0) HomeHistoryOrdersFragment::class.java else HomeHistoryTourFragment::class.java
        // Each layout pass lets ViewPager2 add the page. The wait ends once a fragment of the
        // page's class has a view.
        TestHost.waitFor { home.layOut(); home.supportFragmentManager.fragments.any { page.isInstance(it) && it.view != null } }
        home.layOut()
        // Takes the last matching fragment, the one added most recently.
        return home.supportFragmentManager.fragments.last { page.isInstance(it) }.requireView().findViewById(R.id.recycler_view)
    }

    @Test
    fun pullToRefreshFetchesTheSignedInUsersSessionsAndOrdersIntoTheTabs() {
        // developer_mode is what lets the long press at the end of this test delete the session.
        prefs.edit().putString("logged_user_id", "u1").putBoolean("developer_mode", true).commit()
        backOffice.uploaded("tour_session", """{"id": 5, "tour_id": 7, "user_id": "u1", "device_id": "phone2", "data": {"mode": "guide",
            "start_datetime": "2024-05-01T10:00:00+02:00", "stop_datetime": "2024-05-01T10:42:00+02:00", "progression": 100, "is_finished": true}}""")
        backOffice.uploaded("orders", """{"id": 12, "tour_id": 7, "datetime": "2024-04-30T09:00:00+02:00", "user_id": "u1", "device_id": "phone2",
            "data": {"price": 5, "unlock_method": "payment", "google_purchase_order_id": "GPA.1"}}""")
        // Order 13 belongs to another user. The wait below for exactly one stored order shows that
        // it was not fetched.
        backOffice.uploaded("orders", """{"id": 13, "tour_id": 8, "user_id": "someone else", "device_id": "phone3"}""")
        val home = openHistory()

        val swipe = pullToRefresh(home)
        // The test polls until the spinner has stopped and exactly one order is stored.
        TestHost.waitFor { !swipe.isRefreshing && db.ordersDao().count() == 1 }

        val session = db.tourSessionDao().getById(5)!!
        assertEquals(true, session.getData("is_finished", false))
        // What came from the back office is not uploaded again
        assertTrue(db.tourSessionDao().getBySyncState(false).isEmpty())
        assertTrue(db.ordersDao().getBySyncState(false).isEmpty())
        val order = tab(home, 0).getChildAt(0).texts()
        // The order's timestamp is shown without the T and the offset.
        assertTrue(order, order.contains("Lyon : Les traboules") && order.contains("Commande #12\nPayée le 2024-04-30 09:00:00\nUtilisations : 1/∞"))
        assertFalse(TestHost.reboundCover(tab(home, 0), 0).drawable is BitmapDrawable)
        val sessions = tab(home, 1)
        val card = sessions.getChildAt(0).texts()
        // Start and stop times 42 minutes apart give "terminé en 42 minutes".
        assertTrue(card, card.contains("Lyon : Les traboules") && card.contains("Commencé le 01/05/2024, terminé en 42 minutes. Progression : 100%"))

        // The developer's long press deletes the session
        assertTrue(sessions.getChildAt(0).performLongClick())
        assertEquals(0, db.tourSessionDao().getAll().size)
        // The row is gone from the database and from the adapter alike.
        assertEquals(0, sessions.adapter!!.itemCount)
    }

    @Test
    fun refreshWithoutSignInOffersTheProfileAndALongPressDeletesOnlyForDevelopers() {
        // A local session with only a start time and no progression, which the card reads as not
        // finished at 0%.
        db.tourSessionDao().insert(TourSession().apply { id = 3; tour_id = 7; putData("start_datetime", "2024-05-01 10:00:00") })
        val home = openHistory()
        val sessions = tab(home, 1)
        assertTrue(sessions.getChildAt(0).texts().contains("et non terminé. Progression : 0%"))
        // Without developer_mode the long press is not handled: it returns false and the row
        // stays.
        assertFalse(sessions.getChildAt(0).performLongClick())
        assertEquals(1, db.tourSessionDao().getAll().size)

        val swipe = pullToRefresh(home)
        // Checked at once, with no wait: with no signed-in user the spinner is already off when
        // onRefresh() returns, and the snackbar then leads to the profile.
        assertFalse(swipe.isRefreshing)
        TestHost.waitFor { home.findViewById<View>(R.id.snackbar_action) != null }
        home.findViewById<View>(R.id.snackbar_action).performClick()
        TestHost.waitFor { home.supportFragmentManager.findFragmentByTag("ProfileFragment")?.isResumed == true }
    }

    @Test
    fun refreshWithAnAnswerItCannotReadStops() {
        prefs.edit().putString("logged_user_id", "u1").commit()
        // A string where progression should be a number. The refresh then stores none of the
        // sessions.
        backOffice.uploaded("tour_session", """{"id": 5, "tour_id": 7, "user_id": "u1", "device_id": "d", "data": {"progression": "most"}}""")
        val home = openHistory()
        val swipe = pullToRefresh(home)
        TestHost.waitFor { !swipe.isRefreshing }
        assertEquals(0, db.tourSessionDao().getAll().size)
    }

    @Test
    fun leavingWhileTheRefreshRuns() {
        prefs.edit().putString("logged_user_id", "u1").commit()
        backOffice.uploaded("tour_session", """{"id": 5, "tour_id": 7, "user_id": "u1", "device_id": "d", "data": {}}""")
        val home = openHistory()
        pullToRefresh(home)
        // Both sleeps are plain waits. The first lets the refresh start before the tab change
        // removes the history page; the second lets its late results arrive before the main looper
        // runs what they posted.
        Thread.sleep(300) // the refresh is under way
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_destination_listing
        home.supportFragmentManager.executePendingTransactions()
        // The session still gets written, which shows the refresh went on after the page was left.
        TestHost.waitFor { db.tourSessionDao().getById(5) != null }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The listing must still be resumed, so the late results did not disturb the screen that
        // replaced the history.
        assertTrue(home.supportFragmentManager.findFragmentByTag("HomeListingFragment")!!.isResumed)
    }

    @Test
    fun refreshWithTheBackOfficeDownStopsAndWritesNothing() {
        prefs.edit().putString("logged_user_id", "u1").commit()
        // Points the back office at a local address where nothing is expected to answer.
        System.setProperty(com.torrarix.legendr.network.BackOffice.PROPERTY, "http://127.0.0.1:9")
        val home = openHistory()

        val swipe = pullToRefresh(home)
        TestHost.waitFor { !swipe.isRefreshing }
        // Neither sessions nor orders are written, and the orders tab stays empty.
        assertEquals(0, db.tourSessionDao().getAll().size + db.ordersDao().count())
        assertTrue(tab(home, 0).adapter!!.itemCount == 0)
    }
}
