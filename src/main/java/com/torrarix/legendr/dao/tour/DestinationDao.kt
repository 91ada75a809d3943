/*
 * Room queries that read destination rows, either all of them or only those with show = 1.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Destination

@Dao
interface DestinationDao {
    @Query("SELECT * FROM destination")
    fun getAll(): List<Destination>

    @Query("SELECT * FROM destination WHERE show = 1")
    fun getAllShowable(): List<Destination>

    @Query("SELECT * FROM destination WHERE identifier = :id")
    fun getById(id: Int): Destination

    /**
     * The name search matches the English text of the linked translation with LIKE, so callers add
     * any % or _ wildcards themselves. A plain word matches only the whole text.
     */
    @Query("SELECT * FROM destination WHERE name_translation_id IN (SELECT id FROM translation WHERE text_en LIKE :name)")
    fun searchByName(name: String): List<Destination>

    @Query("SELECT * FROM destination WHERE show = 1 AND name_translation_id IN (SELECT id FROM translation WHERE text_en LIKE :name)")
    fun searchByNameShowable(name: String): List<Destination>
}
