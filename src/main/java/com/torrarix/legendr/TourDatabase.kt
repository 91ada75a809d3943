/*
 * Room database for tour content that hands out DAOs for destinations, navs, media and other tour
 * tables through one shared instance. getInstance builds that instance lazily under a lock and
 * caches it until destroyInstance clears it. updateDatabaseFromFile and revertDatabase overwrite
 * the same database.db file that buildDatabase opens, copying either a given file or the bundled
 * asset byte for byte. getCompleteNavListByTour walks a linked chain of Nav rows, where each row
 * points to the next one by id.
 */
package com.torrarix.legendr

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.room.Room
import androidx.room.RoomDatabase
import com.torrarix.legendr.dao.tour.DestinationDao
import com.torrarix.legendr.dao.tour.LocationDao
import com.torrarix.legendr.dao.tour.MediaDao
import com.torrarix.legendr.dao.tour.NavDao
import com.torrarix.legendr.dao.tour.TargetDao
import com.torrarix.legendr.dao.tour.TourDao
import com.torrarix.legendr.dao.tour.TranslationDao
import com.torrarix.legendr.dao.tour.XpDao
import com.torrarix.legendr.entities.tour.Nav
import com.torrarix.legendr.entities.tour.Tour
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class TourDatabase : RoomDatabase() {
    abstract fun destinationDao() : DestinationDao
    abstract fun locationDao() : LocationDao
    abstract fun mediaDao() : MediaDao
    abstract fun navDao() : NavDao
    abstract fun targetDao() : TargetDao
    abstract fun tourDao() : TourDao
    abstract fun translationDao() : TranslationDao
    abstract fun xpDao() : XpDao

    /**
     * Returns the navs reachable from the tour's nav_id, in chain order. A null tour, a null or
     * zero nav_id, or a missing first row gives an empty list, and a next of 0 ends the chain.
     * Example: the chain 5 -> 9 -> 0 yields [5, 9]. Nav 5 is added inside the loop, then nav 9 is
     * fetched. Its next is 0, so the loop breaks and 9 is added after the loop.
     */
    fun getCompleteNavListByTour(tour : Tour?): List<Nav> {
        val list  = arrayListOf<Nav>()
        if(tour?.nav_id != null && (tour.nav_id != 0)) {
            var nav = navDao().getById(tour.nav_id!!);
            // Follow the chain of navs, capped at 101 steps
            // The range bound stops the walk even when next ids form a cycle. When every step is
            // used, the last nav fetched is still added after the loop, so the list holds at most
            // 102 entries.
            for (i in IntRange(0, 100).asSequence()) {
                if(nav == null) break;

                list.add(nav);
                if (nav.next == 0) return list;
                nav = navDao().getById(nav.next);
                if(nav == null || nav.next == 0) break;
            }
            if(nav != null) list.add(nav)
        }
        return list
    }

    companion object {
        //database INSTANCE
        @Volatile
        private var INSTANCE: TourDatabase? = null

        fun getInstance(context: Context): TourDatabase{
            synchronized(lock = this) {
                return (INSTANCE ?: buildDatabase(context).also {
                    INSTANCE = it
                })
            }
        }

        fun updateDatabaseFromFile(context: Context, file: File?): Boolean {
            Log.d("TourDatabase", "updateDatabaseFromFile")
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor: SharedPreferences.Editor = sharedPref.edit()
            // The integrity-check flag is stored before the copy starts and stays set even when
            // the copy fails.
            editor.putBoolean("do_integrity_check", true)
            editor.apply()

            //Open your local db as the input stream
            try {
                val `in`: InputStream = FileInputStream(file)
                val out: OutputStream = FileOutputStream(context.getDatabasePath("database.db"))
                //Transfer bytes from the inputfile to the outputfile
                val buf = ByteArray(1024 * 4)
                var len: Int
                // read returns -1 at the end of the stream, so the > 0 test ends the copy. Each
                // pass writes only the len bytes actually read into the 4 KB buffer.
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                out.flush()
                out.close()
                `in`.close()
            } catch (e: IOException) {
                Log.d("TourDatabase", "update database failed")
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Restores the database file from the copy bundled in the app assets, using the same
         * chunked copy and the same true/false result as updateDatabaseFromFile.
         */
        fun revertDatabase(context: Context): Boolean {
            Log.d("TourDatabase", "revertDatabase")
            try {
                val `in`: InputStream = context.assets.open("databases/database.db")
                val out: OutputStream = FileOutputStream(context.getDatabasePath("database.db"))
                val buf = ByteArray(1024 * 4)
                var len: Int
                while (`in`.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
                out.flush()
                out.close()
                `in`.close()
            } catch (e: IOException) {
                Log.d("TourDatabase", "update database failed")
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Only drops the cached reference, so the next getInstance call builds a new Room instance
         * over whatever database.db holds at that time.
         */
        fun destroyInstance(){
            INSTANCE = null
        }

        /**
         * Passing the application context keeps the singleton from holding an activity.
         * Main-thread queries are allowed. When the schema version changes and no migration
         * exists, the tables are dropped and recreated instead of the open failing.
         */
        private fun buildDatabase(context: Context) : TourDatabase{
            Log.d("TourDatabase", "buildDatabase")
            return Room.databaseBuilder(context.applicationContext, TourDatabase::class.java, "database.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
