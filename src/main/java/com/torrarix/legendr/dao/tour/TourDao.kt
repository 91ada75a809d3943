/*
 * Room queries over tour rows, filtered by show flag, destination or identifier, plus one join
 * that finds a tour from an xp uuid.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Tour

@Dao
interface TourDao {
    @Query("SELECT * FROM tour")
    fun getAll(): List<Tour>

    @Query("SELECT * FROM tour WHERE show = 1")
    fun getAllShowable(): List<Tour>

    @Query("SELECT * FROM tour WHERE identifier = :id")
    fun getById(id: Int): Tour

    @Query("SELECT * FROM tour WHERE show = 1 AND destination_id = :destinationId")
    fun getShowableByDestinationId(destinationId: Int): List<Tour>

    @Query("SELECT * FROM tour WHERE destination_id = :destinationId")
    fun getByDestinationId(destinationId: Int): List<Tour>

    /**
     * Goes from tour through tour_xp to xp and matches xp.uuid. When several tours match, Room
     * returns the first row, and it returns null when none match.
     */
    @Query("SELECT tour.* FROM tour INNER JOIN tour_xp ON tour.identifier = tour_xp.tour_id INNER JOIN xp ON tour_xp.xp_id = xp.identifier WHERE xp.uuid = :uuid")
    fun getByBeaconUUID(uuid: String): Tour?
}
