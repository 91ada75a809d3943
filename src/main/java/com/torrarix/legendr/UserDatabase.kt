/*
 * Room database for per-user data such as tour sessions, device info, XP sessions and orders. It
 * is kept in its own user.db file and handed out as one lazily built shared instance.
 */
package com.torrarix.legendr

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import com.torrarix.legendr.dao.user.DeviceInfoDao
import com.torrarix.legendr.dao.user.OrdersDao
import com.torrarix.legendr.dao.user.TourSessionDao
import com.torrarix.legendr.dao.user.UserDao
import com.torrarix.legendr.dao.user.XPSessionDao

abstract class UserDatabase : RoomDatabase() {

    //available dao interfaces
    abstract fun userDao() : UserDao
    abstract fun tourSessionDao() : TourSessionDao
    abstract fun deviceInfoDao() : DeviceInfoDao
    abstract fun xpSessionDao() : XPSessionDao
    abstract fun ordersDao() : OrdersDao

    companion object {
        //database INSTANCE
        @Volatile
        private var INSTANCE: UserDatabase? = null

        /**
         * Uses the same locked lazy singleton as TourDatabase.getInstance, but with no method here
         * to clear it, so the first instance lives for the whole process.
         */
        fun getInstance(context: Context): UserDatabase{
            synchronized(lock = this) {
                return (INSTANCE ?: buildDatabase(context).also {
                    INSTANCE = it
                })
            }
        }

        private fun buildDatabase(context: Context) : UserDatabase{
            Log.d("UserDatabase", "buildDatabase")
            // Allows queries on the main thread. When the schema version changes without a
            // migration, the tables are rebuilt from scratch and the stored user rows are dropped.
            return Room.databaseBuilder(context.applicationContext, UserDatabase::class.java, "user.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
