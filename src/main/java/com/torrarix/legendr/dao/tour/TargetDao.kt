package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Target

@Dao
interface TargetDao {
    /**
     * Targets reference their tour through the hunt_id column.
     */
    @Query("SELECT * FROM target WHERE hunt_id = :tourId")
    fun getAllByTourId(tourId: Int): List<Target>
}
