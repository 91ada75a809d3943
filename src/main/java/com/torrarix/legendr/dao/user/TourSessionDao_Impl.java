/*
 * Maps `TourSession` objects to rows of the SQLite table `tour` and back through Room, and is the
 * concrete implementation of the `TourSessionDao` operations. The constructor builds one reusable
 * statement adapter per write operation: insert, delete by id, full-row update by id, and
 * delete-all. Each write method runs its adapter inside its own transaction on the shared
 * `RoomDatabase`. Each read method binds its arguments into a pooled query, walks the cursor, and
 * copies the five columns into new `TourSession` objects. Reads and writes must both run off any
 * coroutine-based transaction, because each one starts with that assertion.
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

import com.torrarix.legendr.entities.user.TourSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TourSessionDao_Impl implements TourSessionDao {
  // Database every adapter and query runs against; all transactions in this class begin and end on
  // it.
  private final RoomDatabase __db;

  // Adapter that binds all five columns into the INSERT statement for `insert`.
  private final EntityInsertionAdapter<TourSession> __insertionAdapterOfTourSession;

  // Adapter that binds only the id, used by `delete`.
  private final EntityDeletionOrUpdateAdapter<TourSession> __deletionAdapterOfTourSession;

  // Adapter that binds all five columns plus the id again for the WHERE clause, used by `update`.
  private final EntityDeletionOrUpdateAdapter<TourSession> __updateAdapterOfTourSession;

  // Shared statement for `deleteAll`. It is acquired and released on each call, so two threads
  // never bind it at the same moment.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the statement adapters here and runs no SQL; each query string is compiled lazily
  // when its adapter is first used.
  public TourSessionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTourSession = new EntityInsertionAdapter<TourSession>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint failure stops this statement and makes `insert` throw, which
        // leaves the surrounding transaction unmarked and rolled back.
        return "INSERT OR ABORT INTO `tour` (`id`,`tour_id`,`order_id`,`json_data`,`sync_state`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TourSession value) {
        // A null id is bound as SQL NULL rather than skipped, so the column list and placeholder
        // count stay fixed at five.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTour_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTour_id());
        }
        if (value.getOrder_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getOrder_id());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJson_data());
        }
        final int _tmp;
        // The boolean is stored as an integer, 1 for true and 0 for false. The read methods turn
        // it back with `!= 0`.
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(5, _tmp);
      }
    };
    this.__deletionAdapterOfTourSession = new EntityDeletionOrUpdateAdapter<TourSession>(__db) {
      @Override
      public String createQuery() {
        // SQL `id = NULL` is never true, so deleting a session whose id is null removes no row and
        // raises no error.
        return "DELETE FROM `tour` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TourSession value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTourSession = new EntityDeletionOrUpdateAdapter<TourSession>(__db) {
      @Override
      public String createQuery() {
        // The id is written back into itself and also used in the WHERE clause, so this replaces
        // every column of the one row with that id. A session with a null id matches nothing and
        // updates nothing.
        return "UPDATE OR ABORT `tour` SET `id` = ?,`tour_id` = ?,`order_id` = ?,`json_data` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TourSession value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTour_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTour_id());
        }
        if (value.getOrder_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getOrder_id());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJson_data());
        }
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // Parameter 6 is the WHERE id and must mirror parameter 1; if they differed, the matched
        // row's key would change.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row of `tour` is removed.
        final String _query = "DELETE FROM tour";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TourSession tourSession) {
    // Fails fast if the calling thread is inside a coroutine-based Room transaction, where this
    // blocking call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTourSession.insert(tourSession);
      // Only reached if the insert did not throw. `endTransaction` commits only when this flag is
      // set and otherwise rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TourSession tourSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` runs the DELETE for this one entity. A missing row is not an error; the statement
      // simply affects zero rows.
      __deletionAdapterOfTourSession.handle(tourSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TourSession tourSession) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Changes at most one row, because the WHERE clause matches by id.
      __updateAdapterOfTourSession.handle(tourSession);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared holder before the transaction begins. It must be
    // released after `endTransaction` so the next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Runs in `finally`, so the statement is returned even when the delete throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TourSession> getAll() {
    final String _sql = "SELECT * FROM tour";
    // Pooled query with zero bind arguments. It is released in the `finally` block below so the
    // pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The `false` argument and the null cancellation signal mean the live cursor is read directly,
    // and the query cannot be cancelled from outside.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop. A missing column throws here
      // instead of returning partly filled objects.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      // The list is presized to the row count, which is known before iterating; an empty table
      // yields an empty list, not null.
      final List<TourSession> _result = new ArrayList<TourSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TourSession _item;
        _item = new TourSession();
        final Integer _tmpId;
        // Nullable integer columns are checked with `isNull` first, because `getInt` alone cannot
        // tell NULL apart from 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _item.setTour_id(_tmpTour_id);
        final Integer _tmpOrder_id;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrder_id = null;
        } else {
          _tmpOrder_id = _cursor.getInt(_cursorIndexOfOrderId);
        }
        _item.setOrder_id(_tmpOrder_id);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _item.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp;
        // `sync_state` is read without a NULL check, so the column is treated as always present.
        // Any non-zero value, for example 1, becomes true.
        _tmp = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp != 0;
        _item.setSync_state(_tmpSync_state);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, in `finally`, so both are freed
      // even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TourSession getById(final int id) {
    final String _sql = "SELECT * FROM tour WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind positions are 1-based, so the single `?` is index 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final TourSession _result;
      // Only the first row is mapped. If the cursor is empty, `_result` becomes null further down.
      if(_cursor.moveToFirst()) {
        _result = new TourSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _result.setTour_id(_tmpTour_id);
        final Integer _tmpOrder_id;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrder_id = null;
        } else {
          _tmpOrder_id = _cursor.getInt(_cursorIndexOfOrderId);
        }
        _result.setOrder_id(_tmpOrder_id);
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
        _tmpSync_state = _tmp != 0;
        _result.setSync_state(_tmpSync_state);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TourSession> getByTourId(final int tour_id) {
    final String _sql = "SELECT * FROM tour WHERE tour_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tour_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final List<TourSession> _result = new ArrayList<TourSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TourSession _item;
        _item = new TourSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _item.setTour_id(_tmpTour_id);
        final Integer _tmpOrder_id;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrder_id = null;
        } else {
          _tmpOrder_id = _cursor.getInt(_cursorIndexOfOrderId);
        }
        _item.setOrder_id(_tmpOrder_id);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _item.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp != 0;
        _item.setSync_state(_tmpSync_state);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TourSession getLastByTourId(final int tour_id) {
    // Sorting by id descending and keeping one row returns the session with the largest id for the
    // tour. For example, if that tour has ids 4, 9 and 7, the result is 9.
    final String _sql = "SELECT * FROM tour WHERE tour_id = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tour_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final TourSession _result;
      // Behaves like `getById`: null when the tour has no sessions.
      if(_cursor.moveToFirst()) {
        _result = new TourSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _result.setTour_id(_tmpTour_id);
        final Integer _tmpOrder_id;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrder_id = null;
        } else {
          _tmpOrder_id = _cursor.getInt(_cursorIndexOfOrderId);
        }
        _result.setOrder_id(_tmpOrder_id);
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
        _tmpSync_state = _tmp != 0;
        _result.setSync_state(_tmpSync_state);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TourSession> getBySyncState(final boolean syncState) {
    final String _sql = "SELECT * FROM tour WHERE sync_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    // The argument is converted the same way `bind` stores it, 1 or 0, so the equality test
    // compares like with like.
    _tmp = syncState ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final List<TourSession> _result = new ArrayList<TourSession>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TourSession _item;
        _item = new TourSession();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpTour_id;
        if (_cursor.isNull(_cursorIndexOfTourId)) {
          _tmpTour_id = null;
        } else {
          _tmpTour_id = _cursor.getInt(_cursorIndexOfTourId);
        }
        _item.setTour_id(_tmpTour_id);
        final Integer _tmpOrder_id;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrder_id = null;
        } else {
          _tmpOrder_id = _cursor.getInt(_cursorIndexOfOrderId);
        }
        _item.setOrder_id(_tmpOrder_id);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _item.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        // Named `_tmp_1` because `_tmp` already holds the bound argument in this method's scope.
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp_1 != 0;
        _item.setSync_state(_tmpSync_state);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO needs no type converters; the only non-primitive
  // conversion, boolean to integer, is written inline above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
