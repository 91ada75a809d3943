/*
 * Tests the tour database the way the app installs it from a downloaded file. Each test copies the
 * bundled asset database and adds raw rows through row. It then closes the current instance, hands
 * the file to updateDatabaseFromFile, and reads the rows back through the DAOs and query helpers.
 * The After hook closes and destroys the singleton, so the next getInstance opens a fresh one on
 * the new file.
 */
package com.torrarix.legendr

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.preference.PreferenceManager
import com.torrarix.legendr.entities.tour.Tour
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TourDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Closes the open instance, as the app does before it replaces the file. */
    @After
    fun closeInstance() {
        TourDatabase.getInstance(context).close()
        TourDatabase.destroyInstance()
    }

    /**
     * Inserts one row from column and value pairs. Int values are stored as integers and anything
     * else as its toString text. The result of insert is not checked, so a rejected row does not
     * stop the test.
     */
    private fun SQLiteDatabase.row(table: String, vararg values: Pair<String, Any>) {
        insert(table, null, ContentValues().apply {
            values.forEach { (k, v) -> if (v is Int) put(k, v) else put(k, v.toString()) }
        })
    }

    /** A downloaded tour file: the bundled asset filled with rows, installed as the app does. */
    private fun install(fill: SQLiteDatabase.() -> Unit): TourDatabase {
        val file = File(context.cacheDir, "download.db")
        // Starting from the bundled asset gives the copy the asset's tables, which the row inserts
        // below write into.
        context.assets.open("databases/database.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        // use closes the raw connection after fill, so the rows are on disk before the file is
        // handed over.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.fill() }
        // The singleton is closed before its file is replaced. The After hook repeats this step,
        // so calling it twice must be harmless.
        closeInstance()
        assertTrue(TourDatabase.updateDatabaseFromFile(context, file))
        return TourDatabase.getInstance(context)
    }

    @Test
    fun installsFileThenRevertsAndClears() {
        // Right after an install, do_integrity_check is set and the new instance is still closed.
        // The first DAO read opens it.
        var db = install { row("destination", "id" to 1, "name_FR" to "Lyon") }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("do_integrity_check", false))
        assertFalse(db.isOpen)
        assertEquals("Lyon", db.destinationDao().getById(1).name_FR)
        assertTrue(db.isOpen)

        closeInstance()
        // revertDatabase runs with no instance open. A fresh instance then has no destination
        // rows, so the installed row is gone.
        assertTrue(TourDatabase.revertDatabase(context))
        assertTrue(TourDatabase.getInstance(context).destinationDao().getAll().isEmpty())

        db = install { row("destination", "id" to 1, "name_FR" to "Lyon") }
        // clearAllTables empties the installed rows without replacing the file.
        db.clearAllTables()
        assertTrue(db.destinationDao().getAll().isEmpty())
    }

    @Test
    fun walksTheNavChain() {
        val db = install {
            // Three shapes: a chain 5, 7, 9 ending on a row without next, and a loop 20 and 21
            // pointing at each other.
            row("nav", "id" to 5, "next" to 7); row("nav", "id" to 7, "next" to 9); row("nav", "id" to 9)
            row("nav", "id" to 20, "next" to 21); row("nav", "id" to 21, "next" to 20)
            // Row 30 points at 31, which has no row.
            row("nav", "id" to 30, "next" to 31)
        }
        fun walk(navId: Int) = db.getCompleteNavListByTour(Tour().apply { nav_id = navId }).map { it.id }
        assertEquals(listOf(5, 7, 9), walk(5))
        // A next that names a missing row ends the walk, so only 30 comes back.
        assertEquals(listOf(30), walk(30))
        // The 20, 21, 20 loop is cut off at 102 entries, so a cyclic chain returns instead of
        // hanging.
        assertEquals(102, walk(20).size)
        assertTrue(db.getCompleteNavListByTour(null).isEmpty())
    }

    @Test
    fun searchesDestinationsAndFindsTourByBeacon() {
        val db = install {
            row("destination", "id" to 1, "name_FR" to "Lyon", "show" to 1)
            row("destination", "id" to 2, "name_EN" to "Paris", "show" to 1)
            row("destination", "id" to 3, "name_FR" to "Vieux Lyon", "show" to 0)
            row("translation", "id" to 100, "lang" to "fr", "content" to "Les traboules")
            row("tour", "id" to 10, "name" to 100, "destination_id" to 2, "show" to 1, "location_id" to 50)
            row("location", "id" to 50, "beacon_uuid" to "ABCDEF0123456789ABCDEF0123456789")
        }
        val destinations = db.destinationDao()
        // The lowercase term finds both Lyon rows whatever their show flag. Sorting removes any
        // dependence on row order.
        assertEquals(listOf(1, 3), destinations.searchByName("lyon").map { it.id }.sortedBy { it })
        // The showable search drops row 3, whose show is 0.
        assertEquals(listOf(1), destinations.searchByNameShowable("lyon").map { it.id })
        // Destination 2 matches through tour 10, whose name is translation 100 holding Les
        // traboules, so tour names are searched too.
        assertEquals(listOf(2), destinations.searchByNameShowable("traboule").map { it.id })

        // The lowercase UUID finds the uppercase beacon of location 50 and so tour 10: the match
        // ignores case.
        assertEquals(10, db.tourDao().getByBeaconUUID("abcdef0123456789abcdef0123456789")?.id)
        assertNull(db.tourDao().getByBeaconUUID("00000000000000000000000000000000"))
    }
}
