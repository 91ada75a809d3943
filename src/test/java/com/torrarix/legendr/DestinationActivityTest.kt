/*
 * Opens DestinationActivity for destination 1 over the TOURS rows and checks the header and the
 * tour cards in order. It also checks that a card, or a marker's info window, starts a screen with
 * that tour's id. Finally it checks that a rightward swipe finishes the activity only when the
 * swipe starts near the left edge. Setup seeds the tour database and reports internet; teardown
 * closes that database and drops its singleton so the next test reopens it.
 */
package com.torrarix.legendr

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DestinationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun host() {
        TestHost.installProviders()
        tourRows(*TOURS)
        online()
    }

    @After
    fun close() {
        TourDatabase.getInstance(app).close()
        TourDatabase.destroyInstance()
    }

    /**
     * Idling the main looper after setup runs whatever the screen posted while starting, before
     * any assertion.
     */
    private fun open(destinationId: Int) = Robolectric.buildActivity(DestinationActivity::class.java,
        Intent(app, DestinationActivity::class.java).putExtra("destination_id", destinationId)).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun swipe(view: View, fromX: Float, toX: Float) {
        // All three events share one down time, with the move and up coming 50 and 100 ms later
        // and y drifting only 20 px, so the gesture is mostly horizontal.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 510f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 520f, 0))
    }

    @Test
    fun showsItsToursAndMapAndSwipesBack() {
        val destination = open(1)
        assertEquals("Paris", destination.findViewById<View>(R.id.activity_destination).text(R.id.destination_name))
        val cards = destination.findViewById<RecyclerView>(R.id.tour_card_listing).cards()
        assertEquals(listOf("Louvre walk", "Home gallery", "Tower", "Arch", "Hill"), cards.map { it.text(R.id.title) })
        // Tour 11 has a time of 90 in TOURS, which is shown as 01h30.
        assertEquals("01h30", cards[0].text(R.id.tour_time))
        // Tour 12 costs 0, so its price shows the free string.
        assertEquals(app.getString(R.string.free), cards[1].text(R.id.tour_price))
        assertFalse(TestHost.reboundCover(destination.findViewById(R.id.tour_card_listing), 0).drawable is BitmapDrawable)
        cards[0].performClick()
        assertEquals(11, shadowOf(destination).nextStartedActivity.getIntExtra("tour_id", 0))

        lateinit var map: GoogleMap
        (destination.fragmentManager.findFragmentById(R.id.map) as MapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(11, 12, 13, 14, 15), map.markers.map { it.tag })
        // markers[2] carries tag 13, so its info window opens tour 13.
        map.clickMarker(map.markers[2])
        map.clickInfoWindow(map.markers[2])
        assertEquals(13, shadowOf(destination).nextStartedActivity.getIntExtra("tour_id", 0))

        val layout = destination.findViewById<View>(R.id.activity_destination)
        swipe(layout, 600f, 900f) // not from the left edge
        assertFalse(destination.isFinishing)
        // The same 300 px move, started from x 50, counts as an edge swipe.
        swipe(layout, 50f, 350f)
        assertTrue(destination.isFinishing)
    }
}
