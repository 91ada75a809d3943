/*
 * Drives the home screen's listing pages, search box and tours map over the TOURS rows, with a GPS
 * fix placing the user in Lyon. The top-level helpers, which other test files also use, seed and
 * close the tour database, report internet, lay out a RecyclerView tall enough to bind every card,
 * and read a text view. Pages are reached through ViewPager2's fragment tags, and started screens
 * are read from the shadow activity. After each test the tour database is closed and dropped and
 * the user tables are emptied. Search-box input covers place names, an unlock code and text
 * commands.
 */
package com.torrarix.legendr

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrarix.legendr.entities.user.TourSession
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Tour rows: Paris (5 tours, 2 of them for stay-home), Villeurbanne (1 tour), a hidden destination, the gallery tour 70. */
internal val TOURS = arrayOf(
    "INSERT INTO destination (id, name_EN, location_id, show) VALUES (1, 'Paris', 1, 1), (2, 'Villeurbanne', 2, 1), (3, 'Secret', 3, 0)",
    "INSERT INTO location (id, latitude, longitude) VALUES (1, '48.8566', '2.3522'), (2, '45.7719', '4.8902'), (3, '43.2965', '5.3698')," +
        " (11, '48.8606', '2.3376'), (12, '48.8530', '2.3499'), (13, '48.8584', '2.2945'), (14, '48.8738', '2.2950'), (15, '48.8867', '2.3431')",
    "INSERT INTO tour (id, name, lang, time, price, show, tags, destination_id, location_id, unlock_methods) VALUES" +
        " (11, 111, 'en', 90, 4.99, 1, 'cardboard', 1, 11, 'payment'), (12, 112, 'en', 60, 0, 1, 'stayhome;family', 1, 12, 'free')," +
        " (13, 113, 'en', 30, 0, 1, 'games', 1, 13, 'free'), (14, 114, 'en', 30, 0, 1, '', 1, 14, 'free')," +
        " (15, 115, 'en', 30, 0, 1, '', 1, 15, 'free'), (21, 121, 'en', 45, 0, 1, '', 2, 2, 'free')," +
        " (31, 131, 'en', 20, 2.5, 0, 'stayhome', 3, 3, 'payment'), (70, 170, 'en', 10, 0, 1, NULL, 3, NULL, 'free')",
    "INSERT INTO translation (id, lang, content) VALUES (111, 'en', 'Louvre walk'), (112, 'en', 'Home gallery'), (113, 'en', 'Tower')," +
        " (114, 'en', 'Arch'), (115, 'en', 'Hill'), (121, 'en', 'Silk tour'), (131, 'en', 'Hidden'), (170, 'en', 'Gallery')")

/** Writes rows into the tour database, then closes it, as a fresh start finds it. */
internal fun tourRows(vararg sql: String) {
    // The database is closed and its singleton dropped once the rows are in, so the app's first
    // getInstance opens the file afresh.
    val db = TourDatabase.getInstance(RuntimeEnvironment.getApplication())
    sql.forEach { db.openHelper.writableDatabase.execSQL(it) }
    db.close()
    TourDatabase.destroyInstance()
}

/** The active network reaches the internet. */
internal fun online() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // Only the INTERNET capability is added; a test that skips this call sees no internet.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

/** The list's cards, laid out, in order. */
internal fun RecyclerView.cards(): List<View> {
    // 20000 px is tall enough to bind every card here. A position without a bound view holder
    // would fail on the !!.
    measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
}

/**
 * A missing id fails with a NullPointerException rather than returning an empty string.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class HomeListingTest {
    @get:Rule val backOffice = BackOfficeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun host() {
        TestHost.installProviders()
        tourRows(*TOURS)
        // The user stands in Lyon.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.7640; longitude = 4.8357; time = System.currentTimeMillis()
        })
    }

    @After
    fun close() {
        TourDatabase.getInstance(app).close()
        TourDatabase.destroyInstance()
        UserDatabase.getInstance(app).clearAllTables()
    }

    private fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun HomeActivity.page(position: Int): RecyclerView {
        findViewById<ViewPager2>(R.id.home_viewpager).setCurrentItem(position, false)
        shadowOf(Looper.getMainLooper()).idle()
        // FragmentStateAdapter tags each page "f" plus its item id, and by default the item id is
        // the position.
        return supportFragmentManager.findFragmentByTag("f$position")!!.requireView().findViewById(R.id.recycler_view)
    }

    private fun HomeActivity.opened(card: View): Intent {
        card.performClick()
        // nextStartedActivity takes the intent off the queue, so each call reads what its own
        // click started.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun onSiteListsDestinationsByDistance() {
        online()
        val home = home()
        val cards = home.page(0).cards()
        // From the fix in Lyon, Villeurbanne is about 4 km away and Paris about 390 km. Secret has
        // show 0 and is absent, and the vote card comes last.
        assertEquals(listOf("Villeurbanne", "Paris", app.getString(R.string.city_vote)), cards.map { it.text(R.id.title) })
        assertEquals(listOf("4 km", "390 km"), cards.take(2).map { it.text(R.id.label_text) })
        assertEquals("Silk tour", cards[0].text(R.id.subtitle))

        // Villeurbanne's single tour opens straight away, while Paris, with five tours, opens
        // DestinationActivity.
        assertEquals(21, home.opened(cards[0]).getIntExtra("tour_id", 0))
        home.opened(cards[1]).let {
            assertEquals(DestinationActivity::class.java.name, it.component?.className)
            assertEquals(1, it.getIntExtra("destination_id", 0))
        }
        home.opened(cards[2]).let {
            assertEquals(GameActivity::class.java.name, it.component?.className)
            assertTrue(it.dataString!!.startsWith("https://docs.google.com/forms/"))
        }
    }

    @Test
    fun onSiteWithoutPositionOrInternet() {
        // No internet: the vote card says so; no position: the list empties and asks for the location.
        val home = home()
        // online() was not called, so the vote card shows the no-internet toast.
        home.page(0).cards().last().performClick()
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val search = home.findViewById<SearchView>(R.id.home_searchview)
        // After the permission is denied, a new query empties the list and shows the
        // location-missing card.
        search.setQuery("Par", false)
        assertEquals(0, home.page(0).adapter!!.itemCount)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cardview_location_missing).visibility)
    }

    @Test
    fun searchBoxFindsDestinationsAndSendsCodes() {
        // The test back office is given tour 11 for the code LOUVR. Submitting that code below
        // goes through ValidateToken.
        File(backOffice.dataDir, "codes.json").writeText("""{"LOUVR": [{"tour_id": 11, "destination_id": 1, "price": 0}]}""")
        val home = home()
        val search = home.findViewById<SearchView>(R.id.home_searchview)
        // The two shown destinations plus the vote card.
        assertEquals(3, home.page(0).cards().size)
        search.setQuery("vill", false)
        val cards = home.page(0).cards()
        assertEquals(listOf("Villeurbanne", app.getString(R.string.city_vote)), cards.map { it.text(R.id.title) })
        // The vote card hides its subtitle.
        assertEquals(View.GONE, cards[1].findViewById<View>(R.id.subtitle).visibility)
        search.setQuery("", false)
        val pin = ContextCompat.getDrawable(app, R.drawable.ic_map_pin)!!.constantState
        // Drawables are compared by constantState, since each getDrawable call returns a new
        // instance.
        assertEquals(pin, home.page(0).cards()[1].findViewById<ImageView>(R.id.label_icon).drawable.constantState)

        search.setQuery("LOUVR", true)
        // ValidateToken answers from its own thread, so the test polls for the toast.
        TestHost.waitFor { ShadowToast.getTextOfLatestToast() == "Code accepté" }
        val order = UserDatabase.getInstance(app).ordersDao().getOrderByTourId(11)!!
        assertEquals("code", order.getData("unlock_method", ""))
    }

    @Test
    fun searchBoxCommands() {
        val home = home()
        val search = home.findViewById<SearchView>(R.id.home_searchview)
        // Each command is submitted, then the main looper is idled so that its effects are in
        // place.
        fun submit(command: String) { search.setQuery(command, true); shadowOf(Looper.getMainLooper()).idle() }

        submit("dev")
        assertTrue(prefs.getBoolean("developer_mode", false))
        submit("all your base are belong to us")
        assertEquals("God Mode is on", ShadowToast.getTextOfLatestToast())
        // After this command, the hidden destination shows in the listing.
        assertTrue(home.page(0).cards().any { it.text(R.id.title) == "Secret" })
        submit("bukkake")
        val orders = UserDatabase.getInstance(app).ordersDao().getAll()
        // Orders are stored for tours 11 and 31, the two tours whose unlock method is payment,
        // including the hidden one.
        assertEquals(listOf(11, 31), orders.map { it.tour_id }.sortedBy { it })
        assertEquals("godmode", orders[0].getData("unlock_method", ""))

        submit("update")
        // The queue of started services is drained and the last one is checked.
        assertEquals(UpdateService::class.java.name, generateSequence { shadowOf(app).nextStartedService }.last().component?.className)
        submit("revert")
        assertEquals("Database reverted.", ShadowToast.getTextOfLatestToast())
        assertTrue(TourDatabase.getInstance(app).destinationDao().getAll().isEmpty())
        // The rows are written again so that the next command has tours to clear.
        tourRows(*TOURS)
        submit("clearalltables")
        assertTrue(TourDatabase.getInstance(app).tourDao().getAll().isEmpty())
    }

    @Test
    fun stayHomeListsTaggedToursGalleryFirst() {
        // Tour 12 gets a finished session. Of the two cards below, only its card shows the label.
        UserDatabase.getInstance(app).tourSessionDao().insert(TourSession().apply { tour_id = 12; putData("is_finished", true) })
        val home = home()
        val cards = home.page(1).cards()
        // The listed tours are those tagged stayhome plus the gallery tour 70, whose tags are
        // NULL. Tour 31 has show 0 and is left out.
        assertEquals(listOf("Gallery", "Home gallery"), cards.map { it.text(R.id.title) })
        // The gallery tour is listed even though its destination, Secret, is hidden.
        assertEquals(listOf("Secret", "Paris"), cards.map { it.text(R.id.subtitle) })
        assertEquals(listOf(View.GONE, View.VISIBLE), cards.map { it.findViewById<View>(R.id.label).visibility })
        assertEquals(70, home.opened(cards[0]).getIntExtra("tour_id", 0))
    }

    @Test
    fun toursMapClustersMarkersAndOpensTheTour() {
        online()
        val home = home()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.home_menu_item_destination_map
        shadowOf(Looper.getMainLooper()).idle()
        lateinit var map: GoogleMap
        (home.supportFragmentManager.findFragmentByTag("HomeDestinationMapFragment")!!
            .childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()

        // Paris's five tours form one cluster titled 5, while Villeurbanne's single tour keeps its
        // own marker.
        assertEquals(listOf("5", "Silk tour"), map.markers.map { it.title })
        val silk = map.markers[1]
        assertEquals("Villeurbanne", silk.snippet)
        map.clickMarker(silk)
        map.clickInfoWindow(silk)
        assertEquals(21, shadowOf(home).nextStartedActivity.getIntExtra("tour_id", 0))
    }

    @Test
    fun leavingTheToursMapBeforeItIsReady() {
        online()
        val home = home()
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        tabs.selectedItemId = R.id.home_menu_item_destination_map
        // Committing at once creates the map page and then removes it again before its map can be
        // ready.
        home.supportFragmentManager.executePendingTransactions()
        tabs.selectedItemId = R.id.home_menu_item_destination_listing
        home.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        // The listing is back and resumed after the map page was left early.
        assertTrue(home.supportFragmentManager.findFragmentByTag("HomeListingFragment")!!.isResumed)
    }
}
