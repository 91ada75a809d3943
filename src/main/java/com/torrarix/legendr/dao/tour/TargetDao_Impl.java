/*
 * Maps `target` rows to and from Target objects through one RoomDatabase. The constructor builds
 * insertion, deletion and update adapters whose bind methods copy id, hunt_id, location_id and
 * xp_id into numbered placeholders. getAllByTourId reads every row for one hunt_id back into a
 * list. All four fields are nullable and are written as SQL NULL when null. Placeholder numbers
 * follow the column order of each SQL string, so any schema change must touch the SQL, the bind
 * methods and the cursor reads together.
 */
package com.torrarix.legendr.dao.tour;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torrarix.legendr.entities.tour.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class TargetDao_Impl implements TargetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Target> __insertionAdapterOfTarget;

  private final EntityDeletionOrUpdateAdapter<Target> __deletionAdapterOfTarget;

  private final EntityDeletionOrUpdateAdapter<Target> __updateAdapterOfTarget;

  public TargetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTarget = new EntityInsertionAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a conflict such as a repeated id aborts the statement and raises an
        // exception.
        return "INSERT OR ABORT INTO `target` (`id`,`hunt_id`,`location_id`,`xp_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getHunt_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getHunt_id());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getLocation_id());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getXp_id());
        }
      }
    };
    this.__deletionAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `target` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        // A null id binds NULL, which `id = ?` never matches, so nothing is deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTarget = new EntityDeletionOrUpdateAdapter<Target>(__db) {
      @Override
      public String createQuery() {
        // Five placeholders: the four SET values, then id again for the WHERE clause, bound last
        // at position 5.
        return "UPDATE OR ABORT `target` SET `id` = ?,`hunt_id` = ?,`location_id` = ?,`xp_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Target value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getHunt_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getHunt_id());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getLocation_id());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getXp_id());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
  }

  /**
   * Returns every target whose hunt_id equals the tour_id argument, in the order the database
   * yields them; no match gives an empty list, never null.
   */
  @Override
  public List<Target> getAllByTourId(final int tour_id) {
    final String _sql = "SELECT * FROM target WHERE hunt_id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tour_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHuntId = CursorUtil.getColumnIndexOrThrow(_cursor, "hunt_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfXpId = CursorUtil.getColumnIndexOrThrow(_cursor, "xp_id");
      // The list is presized to the row count. moveToNext starts from before the first row, so the
      // loop visits each row exactly once.
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Target _item;
        _item = new Target();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpHunt_id;
        if (_cursor.isNull(_cursorIndexOfHuntId)) {
          _tmpHunt_id = null;
        } else {
          _tmpHunt_id = _cursor.getInt(_cursorIndexOfHuntId);
        }
        _item.setHunt_id(_tmpHunt_id);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final Integer _tmpXp_id;
        if (_cursor.isNull(_cursorIndexOfXpId)) {
          _tmpXp_id = null;
        } else {
          _tmpXp_id = _cursor.getInt(_cursorIndexOfXpId);
        }
        _item.setXp_id(_tmpXp_id);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a column lookup throws, closing the cursor and returning the query object to
      // its pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because all four columns are plain integers, so no type converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
