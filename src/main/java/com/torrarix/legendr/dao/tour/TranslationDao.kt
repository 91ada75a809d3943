/*
 * Room lookup of one translation row by identifier and language code, or null when it is missing.
 */
package com.torrarix.legendr.dao.tour

import androidx.room.Dao
import androidx.room.Query
import com.torrarix.legendr.entities.tour.Translation

@Dao
interface TranslationDao {
    @Query("SELECT * FROM translation WHERE identifier = :id AND lang = :lang")
    fun fetch(id: Int, lang: String): Translation?
}
