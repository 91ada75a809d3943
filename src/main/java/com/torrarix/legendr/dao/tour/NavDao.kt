/*
 * Room lookup of a single nav row by its identifier.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Nav

@Dao
interface NavDao {
    @Query("SELECT * FROM nav WHERE identifier = :id")
    fun getById(id: Int): Nav
}
