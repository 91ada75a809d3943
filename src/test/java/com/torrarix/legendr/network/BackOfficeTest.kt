package com.torrarix.legendr.network

import android.os.Looper
import backoffice.BackOfficeServer
import com.torrarix.legendr.DeviceUtils
import com.torrarix.legendr.UserDatabase
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The app's back-office jobs against the stand-in server, started on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackOfficeTest {
    @get:Rule
    val dataDir = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val db = UserDatabase.getInstance(context)
    private lateinit var server: BackOfficeServer

    @Before
    fun startServer() {
        server = BackOfficeServer(dataDir.root).apply { start(0) }
        System.setProperty(BackOffice.PROPERTY, "http://127.0.0.1:${server.port()}")
    }

    @After
    fun stopServer() {
        System.clearProperty(BackOffice.PROPERTY)
        server.stop()
        db.clearAllTables()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun cloudServiceUploadsUnsyncedSessionAndOrderAndTheHistoryReturnsThem() {
        db.tourSessionDao().insert(TourSession().apply { tour_id = 7; putData("mode", "guide") })
        db.ordersDao().insert(Orders().apply { tour_id = 7; destination_id = 2; datetime = "2024-05-01 10:00:00"; putData("unlock_method", "code") })

        val service = Robolectric.buildService(CloudService::class.java).create().startCommand(0, 1).get()
        waitFor { shadowOf(service).isStoppedBySelf }

        assertTrue(db.tourSessionDao().getBySyncState(false).isEmpty())
        assertTrue(db.ordersDao().getBySyncState(false).isEmpty())
        assertEquals(7, server.records("tour_session").single().asJsonObject["tour_id"].asInt)
        assertEquals("code", server.records("orders").single().asJsonObject["data"].asJsonObject["unlock_method"].asString)

        val user = JSONObject().put("user_id", DeviceUtils.getUserId(context))
        val sessions = CloudServiceHelper.GetUserTourSessions(context, user)!!.getJSONArray("tour_sessions")
        assertEquals("guide", sessions.getJSONObject(0).getString("mode"))
        assertEquals("code", CloudServiceHelper.GetUserOrders(context, user)!!.getJSONArray("orders").getJSONObject(0).getString("unlock_method"))
    }

    @Test
    fun updateServiceLandsTheServedDatabaseWhereHomeActivityInstallsIt() {
        val served = ByteArray(100_000) { it.toByte() }
        File(dataDir.root, "database.db").writeBytes(served)

        val service = Robolectric.buildService(UpdateService::class.java).create().get()
        waitFor { shadowOf(service).isStoppedBySelf }

        assertArrayEquals(served, File(context.externalCacheDir.toString() + "/database.db").readBytes())
    }

    @Test
    fun unlockCodeStoresAnOrderOnlyWhenTheServerHoldsTheCode() {
        File(dataDir.root, "codes.json").writeText("""{"LEGND": [{"tour_id": 7, "destination_id": 2}]}""")

        CloudServiceHelper.ValidateToken(context, "user-1", "WRONG")
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals(0, db.ordersDao().count())

        CloudServiceHelper.ValidateToken(context, "user-1", "LEGND")
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("code", db.ordersDao().getOrderByTourId(7)!!.getData("unlock_method", ""))
        assertEquals(1, db.ordersDao().count())
    }
}
