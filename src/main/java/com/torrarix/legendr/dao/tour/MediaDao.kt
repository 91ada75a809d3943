/*
 * Room lookup of a media row by identifier and language, or null when there is none.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Media

@Dao
interface MediaDao {
    @Query("SELECT * FROM media WHERE identifier = :id AND lang = :lang")
    fun fetch(id: Int, lang: String): Media?
}
