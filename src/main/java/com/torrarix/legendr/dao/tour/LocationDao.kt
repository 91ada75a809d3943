/*
 * Room lookup of one location row by its identifier column.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Location

@Dao
interface LocationDao {
    @Query("SELECT * FROM location WHERE identifier = :id")
    fun getById(id: Int): Location
}
