/*
 * Looks up one translation row by numeric id and language code and returns its id, lang and
 * content as a new Translation, or null when no row matches. The query is borrowed from Room's
 * pool, bound, read for its first row only, and the cursor and query are always closed and
 * released afterwards, even when reading a column throws.
 */
package com.torrarix.legendr.dao.tour;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.torrarix.legendr.entities.tour.Translation;

import java.util.Collections;
import java.util.List;

/**
 * Reads the `translation` table, one row per id and language.
 */
@SuppressWarnings("unchecked")
public final class TranslationDao_Impl implements TranslationDao {
  private final RoomDatabase __db;

  public TranslationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Translation fetch(final int id, final String lang) {
    // Both id and lang are in the WHERE clause, so a translation for the same id in another
    // language is never returned as a fallback.
    final String _sql = "SELECT * FROM translation WHERE translation.id = ? AND translation.lang = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    // Binding NULL here makes the lang comparison unknown for every row, so a null lang returns
    // null rather than all languages.
    if (lang == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, lang);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once before reading; a result that lacks any of these
      // columns throws instead of reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final Translation _result;
      // An empty cursor makes moveToFirst return false, which leads to the null result below.
      if(_cursor.moveToFirst()) {
        _result = new Translation();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        _result.setContent(_tmpContent);
      } else {
        // No row for this id in this language.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool; both run whether the
      // method returns or throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
