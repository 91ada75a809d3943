/*
 * Reads one xp row by numeric id and turns it into an Xp, filling id, cover, content, title, lang
 * and destination_id, with a NULL column becoming a null field. The lookup borrows a pooled
 * one-argument query, reads only the first row of the result and always closes the cursor and
 * releases the query. A missing row gives null.
 */
package com.torrarix.legendr.dao.tour;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.torrarix.legendr.entities.tour.Xp;

import java.util.Collections;
import java.util.List;

/**
 * Reads the `xp` table by id.
 */
@SuppressWarnings("unchecked")
public final class XpDao_Impl implements XpDao {
  private final RoomDatabase __db;

  public XpDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Xp getById(final int id) {
    // The query filters on id alone, not on lang, so if several rows share an id only the first
    // row the cursor returns is mapped.
    final String _sql = "SELECT * FROM xp WHERE xp.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Checks that no suspending Room transaction is open on this thread before the blocking query
    // runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final Xp _result;
      // Only the first row is mapped; any further rows in the cursor are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Xp();
        final Integer _tmpId;
        // Unlike the other lookups, id is read into an Integer with a null check, so a NULL id
        // reaches the Xp as null rather than as a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _result.setCover(_tmpCover);
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        _result.setContent(_tmpContent);
        // title is read with getInt into an Integer, cover the same way, while content and lang
        // are read as strings.
        final Integer _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getInt(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
      } else {
        // Callers test the result for null when the id has no row.
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path, so the cursor is closed and the pooled statement returned even when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed: every column maps to an Integer or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
