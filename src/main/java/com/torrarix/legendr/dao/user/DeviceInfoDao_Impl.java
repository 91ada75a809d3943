/*
 * Writes and reads rows of the device_info table through Room: an insert and an update adapter,
 * each holding its own SQL, bind a DeviceInfo's id, json_data and sync_state, and getLast reads
 * back the row with the highest id. Every write runs inside its own transaction that is marked
 * successful only after the statement finishes, so an exception rolls it back. sync_state travels
 * as the integer 1 or 0 and is read back as true for any nonzero value.
 */
package com.torrarix.legendr.dao.user;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torrarix.legendr.entities.user.DeviceInfo;

import java.util.Collections;
import java.util.List;

/**
 * Room data access for the `device_info` table of user.db.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceInfoDao_Impl implements DeviceInfoDao {
  // Shared by both adapters and by getLast; each write opens and ends its transaction on it.
  private final RoomDatabase __db;

  // Compiles the INSERT once and binds each DeviceInfo passed to insert.
  private final EntityInsertionAdapter<DeviceInfo> __insertionAdapterOfDeviceInfo;

  // Runs the UPDATE below; it matches the target row by the entity's id.
  private final EntityDeletionOrUpdateAdapter<DeviceInfo> __updateAdapterOfDeviceInfo;

  public DeviceInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfo = new EntityInsertionAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict, such as a duplicate id, throw, so insert never
        // reaches setTransactionSuccessful and the transaction rolls back.
        return "INSERT OR ABORT INTO `device_info` (`id`,`json_data`,`sync_state`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        // A null id is bound as SQL NULL rather than a number.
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
        // The boolean becomes 1 for true and 0 for false, the same encoding getLast decodes.
        _tmp = value.getSync_state() ? 1 : 0;
        stmt.bindLong(3, _tmp);
      }
    };
    this.__updateAdapterOfDeviceInfo = new EntityDeletionOrUpdateAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // id is both written in SET and used in WHERE, so the row is found and rewritten by the
        // same id; if no row has that id nothing changes.
        return "UPDATE OR ABORT `device_info` SET `id` = ?,`json_data` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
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
        // The fourth slot repeats the id for the WHERE clause; a null id binds NULL, which matches
        // no row.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(final DeviceInfo deviceInfo) {
    __db.assertNotSuspendingTransaction();
    // The write runs in a transaction; without setTransactionSuccessful, endTransaction in the
    // finally block rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceInfo.insert(deviceInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DeviceInfo deviceInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and executes the UPDATE; the number of changed rows it reports is
      // not passed on to the caller.
      __updateAdapterOfDeviceInfo.handle(deviceInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceInfo getLast() {
    // The latest row is the one with the highest id; null on an empty table.
    final String _sql = "SELECT * FROM device_info ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
      final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final DeviceInfo _result;
      if(_cursor.moveToFirst()) {
        _result = new DeviceInfo();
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
        // sync_state is read with no null check and decoded as nonzero means true: a stored 1 or 2
        // gives true, 0 gives false.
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

  // No type converters are needed: columns map to Integer, String or boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
