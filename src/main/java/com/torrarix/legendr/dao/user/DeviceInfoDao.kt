/*
 * Stores device_info rows, and inserts and updates abort on constraint conflicts. getLast returns
 * the row with the newest date_time, or null when the table is empty.
 */
package com.torrarix.legendr.dao.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torrarix.legendr.entities.user.DeviceInfo

@Dao
interface DeviceInfoDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(info: DeviceInfo)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(info: DeviceInfo)

    @Query("SELECT * FROM device_info ORDER BY date_time DESC LIMIT 1")
    fun getLast(): DeviceInfo?
}
