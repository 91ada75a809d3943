/*
 * Looks up one media row by numeric id and language code and copies its id, lang, filename and
 * destination_id columns onto a new Media, or returns null when no row matches. Each call borrows
 * a pooled query from Room, binds both arguments, reads at most the first row, then closes the
 * cursor and releases the query in a finally block.
 */
package com.torrarix.legendr.dao.tour;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.torrarix.legendr.entities.tour.Media;

import java.util.Collections;
import java.util.List;

/**
 * Reads the `media` table, one row per id and language.
 */
@SuppressWarnings("unchecked")
public final class MediaDao_Impl implements MediaDao {
  /**
   * Database that every query in this class runs against; set once by the constructor.
   */
  private final RoomDatabase __db;

  public MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Media fetch(final int id, final String lang) {
    final String _sql = "SELECT * FROM media WHERE media.id = ? AND media.lang = ?";
    // Borrows a statement with two argument slots from Room's pool; the finally block must release
    // it so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // A null lang binds SQL NULL, and lang = NULL is never true in SQL, so a null lang always
    // yields a null result.
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread without copying the cursor and without a cancellation
    // signal; the cursor is read in place and closed below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final Media _result;
      if(_cursor.moveToFirst()) {
        _result = new Media();
        final int _tmpId;
        // The id is read into a primitive int with no null check, while destination_id below keeps
        // a NULL column as a null Integer.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final String _tmpFilename;
        if (_cursor.isNull(_cursorIndexOfFilename)) {
          _tmpFilename = null;
        } else {
          _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        }
        _result.setFilename(_tmpFilename);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
      } else {
        // No row for this id in this language.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Room asks for the type converters this class needs; none, because every column maps to an int,
   * Integer or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
