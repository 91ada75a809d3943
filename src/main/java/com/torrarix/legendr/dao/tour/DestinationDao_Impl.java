/*
 * Maps rows of the `destination` table to Destination objects and back, implementing
 * DestinationDao on top of one RoomDatabase. The constructor builds three statement adapters
 * (insert, delete by id, update by id), each of which binds a Destination's getters to numbered
 * placeholders in a fixed column order. The query methods all follow the same path: acquire a
 * RoomSQLiteQuery, bind any arguments, run it through DBUtil.query, look up column indices by
 * name, then copy each cursor row into a new Destination through its setters. Each query closes
 * its cursor and releases its statement in a finally block, so the pooled statement goes back even
 * when a column lookup or read throws.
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

import com.torrarix.legendr.entities.tour.Destination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DestinationDao_Impl implements DestinationDao {
  // Shared by the three adapters and every query method; each query checks it is not inside a
  // suspending transaction before running its blocking read.
  private final RoomDatabase __db;

  // Uses INSERT OR ABORT, so a conflicting row (for example an id that already exists) makes
  // SQLite abort the statement instead of replacing or ignoring the row.
  private final EntityInsertionAdapter<Destination> __insertionAdapterOfDestination;

  // Matches rows on `id` alone; every other field of the passed Destination is ignored when
  // deleting.
  private final EntityDeletionOrUpdateAdapter<Destination> __deletionAdapterOfDestination;

  // Rewrites all twelve columns of the row whose `id` equals the entity's id, again with OR ABORT
  // on constraint conflicts.
  private final EntityDeletionOrUpdateAdapter<Destination> __updateAdapterOfDestination;

  public DestinationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDestination = new EntityInsertionAdapter<Destination>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes placeholder numbers 1 to 12 that bind() below relies on;
        // adding, removing or reordering a column means changing this string and both bind methods
        // together.
        return "INSERT OR ABORT INTO `destination` (`id`,`name_FR`,`name_EN`,`name_DE`,`name_NL`,`name_ES`,`location_id`,`show`,`cdn_1`,`cdn_2`,`cdn_3`,`cover`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Destination value) {
        // Every field is a nullable boxed value, so each one is checked first: null becomes SQL
        // NULL, otherwise the Integer is unboxed and widened to long for bindLong, and Strings go
        // through bindString.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName_FR() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName_FR());
        }
        if (value.getName_EN() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName_EN());
        }
        if (value.getName_DE() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName_DE());
        }
        if (value.getName_NL() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName_NL());
        }
        if (value.getName_ES() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName_ES());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocation_id());
        }
        // `show` is stored as an integer; getAllShowable and searchByNameShowable only return rows
        // where it equals 1, so 0, any other number or NULL keeps a destination out of those
        // results.
        if (value.getShow() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getShow());
        }
        if (value.getCdn_1() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCdn_1());
        }
        if (value.getCdn_2() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCdn_2());
        }
        if (value.getCdn_3() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCdn_3());
        }
        if (value.getCover() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCover());
        }
      }
    };
    this.__deletionAdapterOfDestination = new EntityDeletionOrUpdateAdapter<Destination>(__db) {
      @Override
      public String createQuery() {
        // Only placeholder 1 exists; if the entity's id is null it is bound as NULL, and since `id
        // = NULL` is never true in SQL, no row is deleted.
        return "DELETE FROM `destination` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Destination value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfDestination = new EntityDeletionOrUpdateAdapter<Destination>(__db) {
      @Override
      public String createQuery() {
        // Thirteen placeholders: 1 to 12 are the new column values and 13 locates the row. A null
        // id makes the WHERE clause match nothing, so the update changes no rows.
        return "UPDATE OR ABORT `destination` SET `id` = ?,`name_FR` = ?,`name_EN` = ?,`name_DE` = ?,`name_NL` = ?,`name_ES` = ?,`location_id` = ?,`show` = ?,`cdn_1` = ?,`cdn_2` = ?,`cdn_3` = ?,`cover` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Destination value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName_FR() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName_FR());
        }
        if (value.getName_EN() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName_EN());
        }
        if (value.getName_DE() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName_DE());
        }
        if (value.getName_NL() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName_NL());
        }
        if (value.getName_ES() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getName_ES());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocation_id());
        }
        if (value.getShow() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getShow());
        }
        if (value.getCdn_1() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCdn_1());
        }
        if (value.getCdn_2() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCdn_2());
        }
        if (value.getCdn_3() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCdn_3());
        }
        if (value.getCover() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCover());
        }
        // Placeholder 13 is bound from the same getter as placeholder 1, so the SET `id` always
        // equals the WHERE `id` and an update can never move a row to a different id.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
  }

  @Override
  public List<Destination> getAll() {
    // Returns every destination regardless of `show`; the query has no arguments.
    final String _sql = "SELECT * FROM destination";
    // Takes a statement object from Room's pool sized for zero arguments; it must be released
    // afterwards, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws instead of running this blocking read while a suspending transaction is active on the
    // database.
    __db.assertNotSuspendingTransaction();
    // The false flag asks DBUtil not to copy the cursor into memory first, and the null
    // cancellation signal means the query cannot be cancelled from outside.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved once by column name before the loop; getColumnIndexOrThrow throws if
      // a column is missing, so a schema rename fails here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameFR = CursorUtil.getColumnIndexOrThrow(_cursor, "name_FR");
      final int _cursorIndexOfNameEN = CursorUtil.getColumnIndexOrThrow(_cursor, "name_EN");
      final int _cursorIndexOfNameDE = CursorUtil.getColumnIndexOrThrow(_cursor, "name_DE");
      final int _cursorIndexOfNameNL = CursorUtil.getColumnIndexOrThrow(_cursor, "name_NL");
      final int _cursorIndexOfNameES = CursorUtil.getColumnIndexOrThrow(_cursor, "name_ES");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfCdn1 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_1");
      final int _cursorIndexOfCdn2 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_2");
      final int _cursorIndexOfCdn3 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_3");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      // Pre-sized to the row count; an empty table gives an empty list, never null.
      final List<Destination> _result = new ArrayList<Destination>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Destination _item;
        _item = new Destination();
        final Integer _tmpId;
        // The isNull check keeps a NULL column as a null Integer instead of letting getInt return
        // a number for it; the same pattern repeats for every column below.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        // A new Destination is created for each row, so entries in the returned list never share
        // an object.
        _item.setId(_tmpId);
        final String _tmpName_FR;
        if (_cursor.isNull(_cursorIndexOfNameFR)) {
          _tmpName_FR = null;
        } else {
          _tmpName_FR = _cursor.getString(_cursorIndexOfNameFR);
        }
        _item.setName_FR(_tmpName_FR);
        final String _tmpName_EN;
        if (_cursor.isNull(_cursorIndexOfNameEN)) {
          _tmpName_EN = null;
        } else {
          _tmpName_EN = _cursor.getString(_cursorIndexOfNameEN);
        }
        _item.setName_EN(_tmpName_EN);
        final String _tmpName_DE;
        if (_cursor.isNull(_cursorIndexOfNameDE)) {
          _tmpName_DE = null;
        } else {
          _tmpName_DE = _cursor.getString(_cursorIndexOfNameDE);
        }
        _item.setName_DE(_tmpName_DE);
        final String _tmpName_NL;
        if (_cursor.isNull(_cursorIndexOfNameNL)) {
          _tmpName_NL = null;
        } else {
          _tmpName_NL = _cursor.getString(_cursorIndexOfNameNL);
        }
        _item.setName_NL(_tmpName_NL);
        final String _tmpName_ES;
        if (_cursor.isNull(_cursorIndexOfNameES)) {
          _tmpName_ES = null;
        } else {
          _tmpName_ES = _cursor.getString(_cursorIndexOfNameES);
        }
        _item.setName_ES(_tmpName_ES);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpCdn_1;
        if (_cursor.isNull(_cursorIndexOfCdn1)) {
          _tmpCdn_1 = null;
        } else {
          _tmpCdn_1 = _cursor.getString(_cursorIndexOfCdn1);
        }
        _item.setCdn_1(_tmpCdn_1);
        final String _tmpCdn_2;
        if (_cursor.isNull(_cursorIndexOfCdn2)) {
          _tmpCdn_2 = null;
        } else {
          _tmpCdn_2 = _cursor.getString(_cursorIndexOfCdn2);
        }
        _item.setCdn_2(_tmpCdn_2);
        final String _tmpCdn_3;
        if (_cursor.isNull(_cursorIndexOfCdn3)) {
          _tmpCdn_3 = null;
        } else {
          _tmpCdn_3 = _cursor.getString(_cursorIndexOfCdn3);
        }
        _item.setCdn_3(_tmpCdn_3);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        // Rows are appended in cursor order; the query has no ORDER BY, so that order is whatever
        // SQLite returns.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement in finally ensures both happen on the
      // normal return path and when any read above throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Destination> getAllShowable() {
    // Only rows with show exactly 1 are returned; the rest of this method maps columns the same
    // way getAll does.
    final String _sql = "SELECT * FROM destination WHERE destination.show = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameFR = CursorUtil.getColumnIndexOrThrow(_cursor, "name_FR");
      final int _cursorIndexOfNameEN = CursorUtil.getColumnIndexOrThrow(_cursor, "name_EN");
      final int _cursorIndexOfNameDE = CursorUtil.getColumnIndexOrThrow(_cursor, "name_DE");
      final int _cursorIndexOfNameNL = CursorUtil.getColumnIndexOrThrow(_cursor, "name_NL");
      final int _cursorIndexOfNameES = CursorUtil.getColumnIndexOrThrow(_cursor, "name_ES");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfCdn1 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_1");
      final int _cursorIndexOfCdn2 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_2");
      final int _cursorIndexOfCdn3 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_3");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      // An empty list, not null, is returned when no destination is showable.
      final List<Destination> _result = new ArrayList<Destination>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Destination _item;
        _item = new Destination();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpName_FR;
        if (_cursor.isNull(_cursorIndexOfNameFR)) {
          _tmpName_FR = null;
        } else {
          _tmpName_FR = _cursor.getString(_cursorIndexOfNameFR);
        }
        _item.setName_FR(_tmpName_FR);
        final String _tmpName_EN;
        if (_cursor.isNull(_cursorIndexOfNameEN)) {
          _tmpName_EN = null;
        } else {
          _tmpName_EN = _cursor.getString(_cursorIndexOfNameEN);
        }
        _item.setName_EN(_tmpName_EN);
        final String _tmpName_DE;
        if (_cursor.isNull(_cursorIndexOfNameDE)) {
          _tmpName_DE = null;
        } else {
          _tmpName_DE = _cursor.getString(_cursorIndexOfNameDE);
        }
        _item.setName_DE(_tmpName_DE);
        final String _tmpName_NL;
        if (_cursor.isNull(_cursorIndexOfNameNL)) {
          _tmpName_NL = null;
        } else {
          _tmpName_NL = _cursor.getString(_cursorIndexOfNameNL);
        }
        _item.setName_NL(_tmpName_NL);
        final String _tmpName_ES;
        if (_cursor.isNull(_cursorIndexOfNameES)) {
          _tmpName_ES = null;
        } else {
          _tmpName_ES = _cursor.getString(_cursorIndexOfNameES);
        }
        _item.setName_ES(_tmpName_ES);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final Integer _tmpShow;
        // Every row here passed `show = 1`, so this value is 1 for all returned items; the null
        // handling is the same shared mapping used by the other queries.
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpCdn_1;
        if (_cursor.isNull(_cursorIndexOfCdn1)) {
          _tmpCdn_1 = null;
        } else {
          _tmpCdn_1 = _cursor.getString(_cursorIndexOfCdn1);
        }
        _item.setCdn_1(_tmpCdn_1);
        final String _tmpCdn_2;
        if (_cursor.isNull(_cursorIndexOfCdn2)) {
          _tmpCdn_2 = null;
        } else {
          _tmpCdn_2 = _cursor.getString(_cursorIndexOfCdn2);
        }
        _item.setCdn_2(_tmpCdn_2);
        final String _tmpCdn_3;
        if (_cursor.isNull(_cursorIndexOfCdn3)) {
          _tmpCdn_3 = null;
        } else {
          _tmpCdn_3 = _cursor.getString(_cursorIndexOfCdn3);
        }
        _item.setCdn_3(_tmpCdn_3);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor is closed, mirroring getAll.
      _statement.release();
    }
  }

  @Override
  public Destination getById(final int id) {
    // Reads the destination whose id equals the argument; the single placeholder is bound below.
    final String _sql = "SELECT * FROM destination WHERE destination.id = ?";
    // Acquired with room for exactly one argument, matching the one `?` in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int parameter is widened to long for binding; placeholder numbering starts at 1, not 0.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameFR = CursorUtil.getColumnIndexOrThrow(_cursor, "name_FR");
      final int _cursorIndexOfNameEN = CursorUtil.getColumnIndexOrThrow(_cursor, "name_EN");
      final int _cursorIndexOfNameDE = CursorUtil.getColumnIndexOrThrow(_cursor, "name_DE");
      final int _cursorIndexOfNameNL = CursorUtil.getColumnIndexOrThrow(_cursor, "name_NL");
      final int _cursorIndexOfNameES = CursorUtil.getColumnIndexOrThrow(_cursor, "name_ES");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfCdn1 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_1");
      final int _cursorIndexOfCdn2 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_2");
      final int _cursorIndexOfCdn3 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_3");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final Destination _result;
      // Only the first row is read. If no row matches, moveToFirst returns false and the method
      // returns null, so callers must handle a null result rather than an exception.
      if (_cursor.moveToFirst()) {
        _result = new Destination();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpName_FR;
        if (_cursor.isNull(_cursorIndexOfNameFR)) {
          _tmpName_FR = null;
        } else {
          _tmpName_FR = _cursor.getString(_cursorIndexOfNameFR);
        }
        _result.setName_FR(_tmpName_FR);
        final String _tmpName_EN;
        if (_cursor.isNull(_cursorIndexOfNameEN)) {
          _tmpName_EN = null;
        } else {
          _tmpName_EN = _cursor.getString(_cursorIndexOfNameEN);
        }
        _result.setName_EN(_tmpName_EN);
        final String _tmpName_DE;
        if (_cursor.isNull(_cursorIndexOfNameDE)) {
          _tmpName_DE = null;
        } else {
          _tmpName_DE = _cursor.getString(_cursorIndexOfNameDE);
        }
        _result.setName_DE(_tmpName_DE);
        final String _tmpName_NL;
        if (_cursor.isNull(_cursorIndexOfNameNL)) {
          _tmpName_NL = null;
        } else {
          _tmpName_NL = _cursor.getString(_cursorIndexOfNameNL);
        }
        _result.setName_NL(_tmpName_NL);
        final String _tmpName_ES;
        if (_cursor.isNull(_cursorIndexOfNameES)) {
          _tmpName_ES = null;
        } else {
          _tmpName_ES = _cursor.getString(_cursorIndexOfNameES);
        }
        _result.setName_ES(_tmpName_ES);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _result.setLocation_id(_tmpLocation_id);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _result.setShow(_tmpShow);
        final String _tmpCdn_1;
        if (_cursor.isNull(_cursorIndexOfCdn1)) {
          _tmpCdn_1 = null;
        } else {
          _tmpCdn_1 = _cursor.getString(_cursorIndexOfCdn1);
        }
        _result.setCdn_1(_tmpCdn_1);
        final String _tmpCdn_2;
        if (_cursor.isNull(_cursorIndexOfCdn2)) {
          _tmpCdn_2 = null;
        } else {
          _tmpCdn_2 = _cursor.getString(_cursorIndexOfCdn2);
        }
        _result.setCdn_2(_tmpCdn_2);
        final String _tmpCdn_3;
        if (_cursor.isNull(_cursorIndexOfCdn3)) {
          _tmpCdn_3 = null;
        } else {
          _tmpCdn_3 = _cursor.getString(_cursorIndexOfCdn3);
        }
        _result.setCdn_3(_tmpCdn_3);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        _result.setCover(_tmpCover);
      } else {
        // The no-match case: for example getById(42) with no row of id 42 returns null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement returns to the pool even when null is returned.
      _statement.release();
    }
  }

  @Override
  public List<Destination> searchByNameShowable(final String name) {
    // Returns visible destinations whose French or English name contains the text, or that have a
    // tour with show = 1 whose translated name contains it. The LEFT JOINs repeat a destination
    // once per tour and translation row, and DISTINCT folds those duplicates: a destination with
    // two matching tours yields one item, not two. name_DE, name_NL and name_ES are not searched.
    // Each `%` || ? || `%` wraps the text, so a `%` or `_` inside it acts as a LIKE wildcard. A
    // null name makes every LIKE NULL, so nothing matches; an empty string matches any non-null
    // value.
    final String _sql = "SELECT DISTINCT destination.* FROM destination LEFT JOIN tour ON destination.id = tour.destination_id LEFT JOIN translation ON translation.id = tour.name WHERE destination.show = 1 AND ((destination.name_FR LIKE '%' || ? || '%' OR destination.name_EN LIKE '%' || ? || '%') OR (tour.show = 1 AND translation.content LIKE '%' || ? || '%'))";
    // Three placeholders, one per LIKE, all bound to the same name value below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Each of the three placeholders needs its own bind; binding only the first would leave the
    // other two unbound, which SQLite treats as NULL and which then match nothing.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Same guard as the other reads: no blocking query inside an active suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameFR = CursorUtil.getColumnIndexOrThrow(_cursor, "name_FR");
      final int _cursorIndexOfNameEN = CursorUtil.getColumnIndexOrThrow(_cursor, "name_EN");
      final int _cursorIndexOfNameDE = CursorUtil.getColumnIndexOrThrow(_cursor, "name_DE");
      final int _cursorIndexOfNameNL = CursorUtil.getColumnIndexOrThrow(_cursor, "name_NL");
      final int _cursorIndexOfNameES = CursorUtil.getColumnIndexOrThrow(_cursor, "name_ES");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfCdn1 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_1");
      final int _cursorIndexOfCdn2 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_2");
      final int _cursorIndexOfCdn3 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_3");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      // One entry per distinct destination row; an empty list when nothing matches.
      final List<Destination> _result = new ArrayList<Destination>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Destination _item;
        _item = new Destination();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpName_FR;
        if (_cursor.isNull(_cursorIndexOfNameFR)) {
          _tmpName_FR = null;
        } else {
          _tmpName_FR = _cursor.getString(_cursorIndexOfNameFR);
        }
        _item.setName_FR(_tmpName_FR);
        final String _tmpName_EN;
        if (_cursor.isNull(_cursorIndexOfNameEN)) {
          _tmpName_EN = null;
        } else {
          _tmpName_EN = _cursor.getString(_cursorIndexOfNameEN);
        }
        _item.setName_EN(_tmpName_EN);
        final String _tmpName_DE;
        if (_cursor.isNull(_cursorIndexOfNameDE)) {
          _tmpName_DE = null;
        } else {
          _tmpName_DE = _cursor.getString(_cursorIndexOfNameDE);
        }
        _item.setName_DE(_tmpName_DE);
        final String _tmpName_NL;
        if (_cursor.isNull(_cursorIndexOfNameNL)) {
          _tmpName_NL = null;
        } else {
          _tmpName_NL = _cursor.getString(_cursorIndexOfNameNL);
        }
        _item.setName_NL(_tmpName_NL);
        final String _tmpName_ES;
        if (_cursor.isNull(_cursorIndexOfNameES)) {
          _tmpName_ES = null;
        } else {
          _tmpName_ES = _cursor.getString(_cursorIndexOfNameES);
        }
        _item.setName_ES(_tmpName_ES);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpCdn_1;
        if (_cursor.isNull(_cursorIndexOfCdn1)) {
          _tmpCdn_1 = null;
        } else {
          _tmpCdn_1 = _cursor.getString(_cursorIndexOfCdn1);
        }
        _item.setCdn_1(_tmpCdn_1);
        final String _tmpCdn_2;
        if (_cursor.isNull(_cursorIndexOfCdn2)) {
          _tmpCdn_2 = null;
        } else {
          _tmpCdn_2 = _cursor.getString(_cursorIndexOfCdn2);
        }
        _item.setCdn_2(_tmpCdn_2);
        final String _tmpCdn_3;
        if (_cursor.isNull(_cursorIndexOfCdn3)) {
          _tmpCdn_3 = null;
        } else {
          _tmpCdn_3 = _cursor.getString(_cursorIndexOfCdn3);
        }
        _item.setCdn_3(_tmpCdn_3);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        // Rows are mapped exactly as in getAll, so a search result looks the same as a listed
        // destination.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Destination> searchByName(final String name) {
    // Same search as searchByNameShowable without any `show` checks: hidden destinations are
    // included, and a match on the name of any tour, visible or not, counts. DISTINCT again folds
    // the repeated rows produced by the joins.
    final String _sql = "SELECT DISTINCT destination.* FROM destination LEFT JOIN tour ON destination.id = tour.destination_id LEFT JOIN translation ON translation.id = tour.name WHERE ((destination.name_FR LIKE '%' || ? || '%' OR destination.name_EN LIKE '%' || ? || '%') OR (translation.content LIKE '%' || ? || '%'))";
    // Three arguments, one per LIKE in the SQL above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The third placeholder is the tour-name match; it is bound to the same text as the two
    // destination-name matches.
    _argIndex = 3;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfNameFR = CursorUtil.getColumnIndexOrThrow(_cursor, "name_FR");
      final int _cursorIndexOfNameEN = CursorUtil.getColumnIndexOrThrow(_cursor, "name_EN");
      final int _cursorIndexOfNameDE = CursorUtil.getColumnIndexOrThrow(_cursor, "name_DE");
      final int _cursorIndexOfNameNL = CursorUtil.getColumnIndexOrThrow(_cursor, "name_NL");
      final int _cursorIndexOfNameES = CursorUtil.getColumnIndexOrThrow(_cursor, "name_ES");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfCdn1 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_1");
      final int _cursorIndexOfCdn2 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_2");
      final int _cursorIndexOfCdn3 = CursorUtil.getColumnIndexOrThrow(_cursor, "cdn_3");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      // Pre-sized from the cursor count, which already reflects DISTINCT.
      final List<Destination> _result = new ArrayList<Destination>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Destination _item;
        _item = new Destination();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpName_FR;
        if (_cursor.isNull(_cursorIndexOfNameFR)) {
          _tmpName_FR = null;
        } else {
          _tmpName_FR = _cursor.getString(_cursorIndexOfNameFR);
        }
        _item.setName_FR(_tmpName_FR);
        final String _tmpName_EN;
        if (_cursor.isNull(_cursorIndexOfNameEN)) {
          _tmpName_EN = null;
        } else {
          _tmpName_EN = _cursor.getString(_cursorIndexOfNameEN);
        }
        _item.setName_EN(_tmpName_EN);
        final String _tmpName_DE;
        if (_cursor.isNull(_cursorIndexOfNameDE)) {
          _tmpName_DE = null;
        } else {
          _tmpName_DE = _cursor.getString(_cursorIndexOfNameDE);
        }
        _item.setName_DE(_tmpName_DE);
        final String _tmpName_NL;
        if (_cursor.isNull(_cursorIndexOfNameNL)) {
          _tmpName_NL = null;
        } else {
          _tmpName_NL = _cursor.getString(_cursorIndexOfNameNL);
        }
        _item.setName_NL(_tmpName_NL);
        final String _tmpName_ES;
        if (_cursor.isNull(_cursorIndexOfNameES)) {
          _tmpName_ES = null;
        } else {
          _tmpName_ES = _cursor.getString(_cursorIndexOfNameES);
        }
        _item.setName_ES(_tmpName_ES);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpCdn_1;
        if (_cursor.isNull(_cursorIndexOfCdn1)) {
          _tmpCdn_1 = null;
        } else {
          _tmpCdn_1 = _cursor.getString(_cursorIndexOfCdn1);
        }
        _item.setCdn_1(_tmpCdn_1);
        final String _tmpCdn_2;
        if (_cursor.isNull(_cursorIndexOfCdn2)) {
          _tmpCdn_2 = null;
        } else {
          _tmpCdn_2 = _cursor.getString(_cursorIndexOfCdn2);
        }
        _item.setCdn_2(_tmpCdn_2);
        final String _tmpCdn_3;
        if (_cursor.isNull(_cursorIndexOfCdn3)) {
          _tmpCdn_3 = null;
        } else {
          _tmpCdn_3 = _cursor.getString(_cursorIndexOfCdn3);
        }
        _item.setCdn_3(_tmpCdn_3);
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        // Each mapped row is added once; duplicates were removed by the query, not here.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, like every other query in this class.
      _statement.release();
    }
  }

  // Always returns an empty list: every Destination column maps to Integer or String, so no type
  // converters are required for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
