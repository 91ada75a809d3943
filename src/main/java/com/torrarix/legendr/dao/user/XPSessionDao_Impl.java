/*
 * Stores and reads XPSession rows in the SQLite table `xp` through Room, implementing
 * XPSessionDao. Writes go through insert, update and delete adapters or reusable shared
 * statements, each run inside its own transaction on the one RoomDatabase. Reads run a bound query
 * and copy each cursor row into a new XPSession, looking columns up by name. Every instance method
 * first checks that no suspending transaction is active, and each acquired statement or query is
 * released in a finally block so it can be reused. Nullable Integer and String fields map to SQL
 * NULL, while sync_state is stored as 0 or 1.
 */
package com.torrarix.legendr.dao.user;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torrarix.legendr.entities.user.XPSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class XPSessionDao_Impl implements XPSessionDao {
  /**
   * Every adapter and statement below is built on this database, and every transaction in the
   * methods begins and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so a constraint conflict throws instead of replacing the existing row.
   */
  private final EntityInsertionAdapter<XPSession> __insertionAdapterOfXPSession;

  /**
   * Matches rows by the id column only and ignores every other field of the passed session.
   */
  private final EntityDeletionOrUpdateAdapter<XPSession> __deletionAdapterOfXPSession;

  /**
   * Overwrites all six columns of the row whose id matches the session's id.
   */
  private final EntityDeletionOrUpdateAdapter<XPSession> __updateAdapterOfXPSession;

  /**
   * Compiled once and then reused by acquire and release; the xp_id argument is bound again on
   * each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByXPId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public XPSessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfXPSession = new EntityInsertionAdapter<XPSession>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the bind indexes 1 to 6 used in bind, so a column change here
        // needs the same change below.
        return "INSERT OR ABORT INTO `xp` (`id`,`xp_id`,`tour_id`,`tour_session_id`,`json_data`,`sync_state`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XPSession value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getXp_id());
        }
        if (value.getTour_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTour_id());
        }
        if (value.getTour_session_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTour_session_id());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJson_data());
        }
        final int _tmp;
        // sync_state is a primitive boolean, so it is never null: true is stored as 1 and false as
        // 0.
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__deletionAdapterOfXPSession = new EntityDeletionOrUpdateAdapter<XPSession>(__db) {
      @Override
      public String createQuery() {
        // If the session's id is null, NULL is bound and `id = NULL` matches no row, so nothing is
        // deleted.
        return "DELETE FROM `xp` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XPSession value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfXPSession = new EntityDeletionOrUpdateAdapter<XPSession>(__db) {
      @Override
      public String createQuery() {
        // The seventh parameter is the WHERE key. Position 1 writes the same id back, so the key
        // stays unchanged, and a null id updates no row.
        return "UPDATE OR ABORT `xp` SET `id` = ?,`xp_id` = ?,`tour_id` = ?,`tour_session_id` = ?,`json_data` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, XPSession value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getXp_id());
        }
        if (value.getTour_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTour_id());
        }
        if (value.getTour_session_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTour_session_id());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJson_data());
        }
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // Binds the id a second time for the WHERE clause, after the six SET values.
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByXPId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row that shares this xp_id, not just one row as the id-based delete
        // adapter does.
        final String _query = "DELETE FROM xp WHERE xp_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the whole table in a single statement.
        final String _query = "DELETE FROM xp";
        return _query;
      }
    };
  }

  @Override
  public void insert(final XPSession xpSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      __insertionAdapterOfXPSession.insert(xpSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final XPSession xpSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of affected rows is discarded, so an update that matches no row finishes without
      // error.
      __updateAdapterOfXPSession.handle(xpSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByXPId(final int xp_id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. It is released only after
    // endTransaction, on success and on failure alike.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByXPId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, xp_id);
    __db.beginTransaction();
    try {
      // The row count is ignored, so deleting an xp_id with no rows is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByXPId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public XPSession getLastByXpId(final int xp_id) {
    // Picks the row with the highest id among those with this xp_id; for example, rows with ids 3,
    // 7 and 5 under xp_id 2 return the row with id 7.
    final String _sql = "SELECT * FROM xp WHERE xp_id = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, xp_id);
    __db.assertNotSuspendingTransaction();
    // Runs the query without a cancellation signal, and the cursor is read in place rather than
    // copied.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read, and a missing column
      // throws at this point.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfXpId = CursorUtil.getColumnIndexOrThrow(_cursor, "xp_id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfTourSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_session_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final XPSession _result;
      // Only the first row is mapped; an empty result makes the method return null.
      if(_cursor.moveToFirst()) {
        _result = new XPSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpXp_id;
        if (_cursor.isNull(_cursorIndexOfXpId)) {
          _tmpXp_id = null;
        } else {
          _tmpXp_id = _cursor.getInt(_cursorIndexOfXpId);
        }
        _result.setXp_id(_tmpXp_id);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _result.setTour_id(_tmpTour_id);
        final Integer _tmpTour_session_id;
        if (_cursor.isNull(_cursorIndexOfTourSessionId)) {
          _tmpTour_session_id = null;
        } else {
          _tmpTour_session_id = _cursor.getInt(_cursorIndexOfTourSessionId);
        }
        _result.setTour_session_id(_tmpTour_session_id);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _result.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSyncState);
        // Any nonzero stored value reads back as true.
        _tmpSync_state = _tmp != 0;
        _result.setSync_state(_tmpSync_state);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query for reuse on every exit path, including the return
      // inside the try.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<XPSession> getBySyncState(final boolean syncState) {
    final String _sql = "SELECT * FROM xp WHERE sync_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    // Binds 1 or 0, so this matches only rows holding exactly those values, which are the values
    // insert and update write.
    _tmp = syncState ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfXpId = CursorUtil.getColumnIndexOrThrow(_cursor, "xp_id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfTourSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_session_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      // Sized to the row count up front; with no matching rows the method returns an empty list,
      // never null.
      final List<XPSession> _result = new ArrayList<XPSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final XPSession _item;
        _item = new XPSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpXp_id;
        if (_cursor.isNull(_cursorIndexOfXpId)) {
          _tmpXp_id = null;
        } else {
          _tmpXp_id = _cursor.getInt(_cursorIndexOfXpId);
        }
        _item.setXp_id(_tmpXp_id);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _item.setTour_id(_tmpTour_id);
        final Integer _tmpTour_session_id;
        if (_cursor.isNull(_cursorIndexOfTourSessionId)) {
          _tmpTour_session_id = null;
        } else {
          _tmpTour_session_id = _cursor.getInt(_cursorIndexOfTourSessionId);
        }
        _item.setTour_session_id(_tmpTour_session_id);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _item.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp_1 != 0;
        _item.setSync_state(_tmpSync_state);
        // Each row becomes its own XPSession object, so entries in the list share no state.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // All columns map to Integer, String or boolean, so no custom type converter is needed.
    return Collections.emptyList();
  }
}
