/*
 * Checks the user database's sync bookkeeping. A tour session, an XP session and an order are
 * inserted unsynced and then marked synced the way the upload does. After that, getBySyncState
 * returns each in the synced group only. Device info is read back through getLast instead.
 */
package com.torrarix.legendr

import com.torrarix.legendr.entities.user.DeviceInfo
import com.torrarix.legendr.entities.user.Orders
import com.torrarix.legendr.entities.user.TourSession
import com.torrarix.legendr.entities.user.XPSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserDatabaseTest {
    private val db = UserDatabase.getInstance(RuntimeEnvironment.getApplication())

    // The instance outlives the test, so leave no rows behind.
    @After
    fun clear() = db.clearAllTables()

    /** What the upload does: find the unsynced row, mark it synced; then it is found no more. */
    private fun <T> uploads(find: (Boolean) -> List<T>, markSynced: (T) -> Unit) {
        // single fails unless exactly one unsynced row exists, so a row left over from another
        // test also fails here.
        markSynced(find(false).single())
        assertTrue(find(false).isEmpty())
        assertEquals(1, find(true).size)
    }

    @Test
    fun uploadFindsUnsyncedRowsUntilMarkedSynced() {
        // New entities start with sync_state false, which the unsynced lookups below rely on.
        db.tourSessionDao().insert(TourSession().apply { tour_id = 1 })
        db.xpSessionDao().insert(XPSession().apply { xp_id = 2 })
        db.ordersDao().insert(Orders().apply { tour_id = 1 })
        db.deviceInfoDao().insert(DeviceInfo())
        assertTrue(db.isOpen)

        uploads(db.tourSessionDao()::getBySyncState) { it.sync_state = true; db.tourSessionDao().update(it) }
        uploads(db.xpSessionDao()::getBySyncState) { it.sync_state = true; db.xpSessionDao().update(it) }
        uploads(db.ordersDao()::getBySyncState) { it.sync_state = true; db.ordersDao().update(it) }

        // getLast returns the one device info row, still unsynced until it is updated.
        val info = db.deviceInfoDao().getLast()!!
        assertFalse(info.sync_state)
        info.sync_state = true
        db.deviceInfoDao().update(info)
        assertTrue(db.deviceInfoDao().getLast()!!.sync_state)
    }
}
