/*
 * Keeps user rows, each an id, a json_data string and a sync_state flag, and reads back the newest
 * by highest id. Insert and update go through entity adapters that bind those three fields, and
 * deleteAll runs a shared statement that empties the table; each write runs in its own transaction
 * that rolls back when the statement throws. getLast borrows a pooled query, maps the first row
 * onto a new User with sync_state read as nonzero means true, and always closes the cursor and
 * releases the query.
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

import com.torrarix.legendr.entities.user.User;

import java.util.Collections;
import java.util.List;

/**
 * Room data access for the `user` table of user.db.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Database used by both adapters, the shared delete statement and getLast.
  private final RoomDatabase __db;

  // Compiles the three-column INSERT once and binds each User passed to insert.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  // Binds a User into an UPDATE that finds its row by id.
  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  // Compiled DELETE without arguments, reused across deleteAll calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflict, such as a duplicate id, throw; insert then skips
        // setTransactionSuccessful and the transaction rolls back.
        return "INSERT OR ABORT INTO `user` (`id`,`json_data`,`sync_state`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJson_data());
        }
        // true is stored as 1 and false as 0; getLast reads any nonzero value back as true.
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // The id is written in SET and matched in WHERE; if no row has this id, the update changes
        // nothing.
        return "UPDATE OR ABORT `user` SET `id` = ?,`json_data` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJson_data());
        }
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        // The fourth slot repeats the id for WHERE; a null id binds NULL and so matches no row.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every user row is removed.
        final String _query = "DELETE FROM user";
        return _query;
      }
    };
  }

  @Override
  public void insert(final User user) {
    __db.assertNotSuspendingTransaction();
    // Without setTransactionSuccessful, which an exception from insert skips, endTransaction rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the User and runs the UPDATE; the changed-row count it reports is not
      // returned.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public User getLast() {
    // The latest row is the one with the highest id; null on an empty table.
    final String _sql = "SELECT * FROM user ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final User _result;
      if(_cursor.moveToFirst()) {
        _result = new User();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _result.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp_1;
        // sync_state has no null check: a stored 0 becomes false and any other integer, such as 1,
        // becomes true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp_1 != 0;
        _result.setSync_state(_tmpSync_state);
      } else {
        // An empty table gives no first row, so null is returned.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and handed back in the
    // finally block after it ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes all rows; the number removed is not passed back to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returning the statement lets the next deleteAll reuse it without compiling the SQL again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // No type converters are needed: columns map to Integer, String or boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
