/*
 * Room access to xp_session rows, each tied to an xp by xp_id, with inserts and updates that abort
 * on conflict and deletes for one xp or for all.
 */
package com.torrarix.legendr.dao.user

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.torrarix.legendr.entities.user.XPSession

@Dao
interface XPSessionDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(session: XPSession)

    @Update(onConflict = OnConflictStrategy.ABORT)
    fun update(session: XPSession)

    /**
     * Returns only the newest session by date_opened for that xp, or null if it has none.
     */
    @Query("SELECT * FROM xp_session WHERE xp_id = :xpId ORDER BY date_opened DESC LIMIT 1")
    fun getLastByXpId(xpId: Int): XPSession?

    @Query("SELECT * FROM xp_session WHERE sync = :syncState")
    fun getBySyncState(syncState: Boolean): List<XPSession>

    @Query("DELETE FROM xp_session WHERE xp_id = :xpId")
    fun deleteByXPId(xpId: Int)

    @Query("DELETE FROM xp_session")
    fun deleteAll()
}
