/*
 * Stores and queries orders rows through Room, each row holding id, tour_id, destination_id, a
 * datetime string, json_data and a sync_state flag. Three entity adapters bind an Orders for
 * insert, delete and update, and a shared statement clears the whole table; every write runs in
 * its own transaction that rolls back if the statement throws. Reads borrow a pooled query, map
 * rows column by column with NULL columns becoming null fields and sync_state decoded as nonzero
 * means true, and always close the cursor and release the query. Single-row reads return null when
 * nothing matches, list reads return an empty list, and count returns the number of rows.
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

import com.torrarix.legendr.entities.user.Orders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the `orders` table of user.db.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrdersDao_Impl implements OrdersDao {
  // Database shared by every adapter, statement and query in this class.
  private final RoomDatabase __db;

  // Holds the compiled INSERT for the six columns and binds an Orders into it.
  private final EntityInsertionAdapter<Orders> __insertionAdapterOfOrders;

  // Deletes by id only; the other fields of the passed Orders are not bound.
  private final EntityDeletionOrUpdateAdapter<Orders> __deletionAdapterOfOrders;

  // Rewrites all six columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<Orders> __updateAdapterOfOrders;

  // One compiled DELETE without arguments, reused for each deleteAll call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public OrdersDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrders = new EntityInsertionAdapter<Orders>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT turns a constraint conflict, such as an id that already exists, into an
        // exception, so insert rolls back its transaction.
        return "INSERT OR ABORT INTO `orders` (`id`,`tour_id`,`destination_id`,`datetime`,`json_data`,`sync_state`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Orders value) {
        // Each nullable field binds SQL NULL when null, otherwise its value: numbers with
        // bindLong, datetime and json_data with bindString.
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
        if (value.getDestination_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDestination_id());
        }
        if (value.getDatetime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDatetime());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJson_data());
        }
        // sync_state is stored as 1 for true and 0 for false, matching the getBySyncState filter.
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__deletionAdapterOfOrders = new EntityDeletionOrUpdateAdapter<Orders>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `orders` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Orders value) {
        // A null id binds NULL, and id = NULL matches no row, so deleting such an Orders removes
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfOrders = new EntityDeletionOrUpdateAdapter<Orders>(__db) {
      @Override
      public String createQuery() {
        // Seven slots: six for SET in column order and the seventh repeating id for WHERE.
        return "UPDATE OR ABORT `orders` SET `id` = ?,`tour_id` = ?,`destination_id` = ?,`datetime` = ?,`json_data` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Orders value) {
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
        if (value.getDestination_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDestination_id());
        }
        if (value.getDatetime() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDatetime());
        }
        if (value.getJson_data() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJson_data());
        }
        final int _tmp;
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // The seventh slot locates the row; an Orders whose id is null or not in the table updates
        // no row.
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every order is removed.
        final String _query = "DELETE FROM orders";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Orders orders) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in a transaction; only a finished statement reaches
    // setTransactionSuccessful, otherwise endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrders.insert(orders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Orders orders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the DELETE; the count of removed rows it reports is dropped
      // here.
      __deletionAdapterOfOrders.handle(orders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Orders orders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same pattern as delete: one UPDATE inside its own transaction, its changed-row count not
      // returned.
      __updateAdapterOfOrders.handle(orders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Orders getById(final int id) {
    // Borrows a pooled one-argument query; released in the finally block below.
    final String _sql = "SELECT * FROM orders WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final int _cursorIndexOfDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "datetime");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final Orders _result;
      // An id with no row leaves the cursor empty, so null is returned.
      if(_cursor.moveToFirst()) {
        _result = new Orders();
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
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
        final String _tmpDatetime;
        if (_cursor.isNull(_cursorIndexOfDatetime)) {
          _tmpDatetime = null;
        } else {
          _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime);
        }
        _result.setDatetime(_tmpDatetime);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _result.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp_1;
        // sync_state has no null check and is decoded as nonzero means true.
        _tmp_1 = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp_1 != 0;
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
  public List<Orders> getAll() {
    final String _sql = "SELECT * FROM orders";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final int _cursorIndexOfDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "datetime");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      // The list is sized from the cursor's row count up front; an empty table gives an empty
      // list, never null.
      final List<Orders> _result = new ArrayList<Orders>(_cursor.getCount());
      // moveToNext starts before the first row, so each row is visited once, in the order the
      // query returns them.
      while(_cursor.moveToNext()) {
        final Orders _item;
        _item = new Orders();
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
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        final String _tmpDatetime;
        if (_cursor.isNull(_cursorIndexOfDatetime)) {
          _tmpDatetime = null;
        } else {
          _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime);
        }
        _item.setDatetime(_tmpDatetime);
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
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Orders> getBySyncState(final boolean syncState) {
    final String _sql = "SELECT * FROM orders WHERE sync_state = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    // The flag is bound as 1 or 0, the same encoding the adapters write, so true selects rows
    // stored with 1.
    _tmp = syncState ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final int _cursorIndexOfDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "datetime");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      // Returns an empty list when no row has the requested flag.
      final List<Orders> _result = new ArrayList<Orders>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Orders _item;
        _item = new Orders();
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
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        final String _tmpDatetime;
        if (_cursor.isNull(_cursorIndexOfDatetime)) {
          _tmpDatetime = null;
        } else {
          _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime);
        }
        _item.setDatetime(_tmpDatetime);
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
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Orders getOrderByTourId(final int tour_id) {
    // LIMIT 1 without ORDER BY: if several orders share a tour_id, SQL does not define which one
    // comes back.
    final String _sql = "SELECT * FROM orders WHERE tour_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tour_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final int _cursorIndexOfDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "datetime");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final Orders _result;
      // No order for the tour gives an empty cursor and a null result.
      if(_cursor.moveToFirst()) {
        _result = new Orders();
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
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
        final String _tmpDatetime;
        if (_cursor.isNull(_cursorIndexOfDatetime)) {
          _tmpDatetime = null;
        } else {
          _tmpDatetime = _cursor.getString(_cursorIndexOfDatetime);
        }
        _result.setDatetime(_tmpDatetime);
        final String _tmpJson_data;
        if (_cursor.isNull(_cursorIndexOfJsonData)) {
          _tmpJson_data = null;
        } else {
          _tmpJson_data = _cursor.getString(_cursorIndexOfJsonData);
        }
        _result.setJson_data(_tmpJson_data);
        final boolean _tmpSync_state;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSyncState);
        _tmpSync_state = _tmp_1 != 0;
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
  public int count() {
    // count(*) returns one row even on an empty table, giving 0.
    final String _sql = "SELECT count(*) FROM orders";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The else branch returns 0 only if the cursor somehow has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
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
    // Acquires the shared compiled DELETE before the transaction; it is handed back in the finally
    // block after the transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows, which this method discards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returning the statement lets the next deleteAll reuse it instead of compiling the SQL
      // again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // No type converters are needed: columns map to Integer, String or boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
