/*
 * Reads and writes the user table. getLast picks the row with the latest date_opened, or null when
 * the table is empty, and deleteAll clears every row.
 */
package com.torrarix.legendr.dao.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torrarix.legendr.entities.user.User

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(user: User)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(user: User)

    @Query("SELECT * FROM user ORDER BY date_opened DESC LIMIT 1")
    fun getLast(): User?

    @Query("DELETE FROM user")
    fun deleteAll()
}
