/*
 * Room access to the orders table: inserts, updates and deletes, lookups by primary key, sync flag
 * or tour, a row count and a full wipe.
 */
package com.torrarix.legendr.dao.user

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torrarix.legendr.entities.user.Orders

@Dao
interface OrdersDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(orders: Orders)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(orders: Orders)

    @Delete
    fun delete(orders: Orders)

    @Query("SELECT * FROM orders WHERE pk = :id")
    fun getById(id: Int): Orders

    @Query("SELECT * FROM orders")
    fun getAll(): List<Orders>

    /**
     * Room binds the Boolean as 1 or 0, so this returns the rows whose sync column holds that
     * value.
     */
    @Query("SELECT * FROM orders WHERE sync = :syncState")
    fun getBySyncState(syncState: Boolean): List<Orders>

    @Query("SELECT * FROM orders WHERE tour_id = :tourId LIMIT 1")
    fun getOrderByTourId(tourId: Int): Orders?

    @Query("SELECT count(*) FROM orders")
    fun count(): Int

    @Query("DELETE FROM orders")
    fun deleteAll()
}
