/*
 * Room lookup of one xp row by its identifier column.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Xp

@Dao
interface XpDao {
    @Query("SELECT * FROM xp WHERE identifier = :id")
    fun getById(id: Int): Xp
}
