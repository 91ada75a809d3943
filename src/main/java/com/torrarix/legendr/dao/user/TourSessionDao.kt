/*
 * Room access to tour_session rows: writes that abort on conflict, lookups by key, sync flag or
 * tour, and a delete of every row.
 */
package com.torrarix.legendr.dao.user

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torrarix.legendr.entities.user.TourSession

@Dao
interface TourSessionDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(session: TourSession)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(session: TourSession)

    @Delete
    fun delete(session: TourSession)

    @Query("SELECT * FROM tour_session WHERE pk = :id")
    fun getById(id: Int): TourSession

    @Query("SELECT * FROM tour_session")
    fun getAll(): List<TourSession>

    /**
     * The Boolean is bound as 1 or 0 and compared with the sync column.
     */
    @Query("SELECT * FROM tour_session WHERE sync = :syncState")
    fun getBySyncState(syncState: Boolean): List<TourSession>

    @Query("SELECT * FROM tour_session WHERE tour_id = :tourId")
    fun getByTourId(tourId: Int): List<TourSession>

    /**
     * Returns the newest session for a tour by date_opened, or null when the tour has none. Ties
     * come back in an unspecified order.
     */
    @Query("SELECT * FROM tour_session WHERE tour_id = :tourId ORDER BY date_opened DESC LIMIT 1")
    fun getLastByTourId(tourId: Int): TourSession?

    @Query("DELETE FROM tour_session")
    fun deleteAll()
}
