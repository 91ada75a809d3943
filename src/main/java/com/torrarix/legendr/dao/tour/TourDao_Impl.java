/*
 * Maps Tour objects to and from rows of the `tour` table through the Room library, running
 * everything against one RoomDatabase held for the object's lifetime. The constructor builds three
 * statement adapters (insert, delete by id, update by id) that bind a Tour's 21 properties to
 * positional parameters in one fixed column order. Each query method acquires a pooled
 * RoomSQLiteQuery, binds its argument if any, runs it, finds each column's index by name, and
 * copies every row into a new Tour, keeping SQL NULL as Java null. The cursor is closed and the
 * query released in a finally block on every path. List queries give an empty list when nothing
 * matches, and the two single-row lookups give null.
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

import com.torrarix.legendr.entities.tour.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements TourDao as a final class whose state is only the database and three adapters set in
 * the constructor. The query methods keep no state between calls, so each call acquires, uses and
 * releases its own statement object.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TourDao_Impl implements TourDao {
  // The database that every query in this class runs against and that each adapter was built with;
  // it is final and set once in the constructor.
  private final RoomDatabase __db;

  // Holds the INSERT statement text and the binder that copies all 21 Tour properties into it, in
  // the same order as the column list of that statement.
  private final EntityInsertionAdapter<Tour> __insertionAdapterOfTour;

  // Holds the DELETE statement, which matches a row by id only; every other property of the Tour
  // passed to it is ignored.
  private final EntityDeletionOrUpdateAdapter<Tour> __deletionAdapterOfTour;

  // Holds the UPDATE statement, which rewrites all 21 columns of the row whose id equals the
  // Tour's id.
  private final EntityDeletionOrUpdateAdapter<Tour> __updateAdapterOfTour;

  // Builds the three adapters as anonymous subclasses bound to the given database. Nothing is
  // queried here, so constructing the DAO touches no table.
  public TourDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter: createQuery supplies the SQL and bind fills parameters 1 to 21 for one
    // Tour at a time.
    this.__insertionAdapterOfTour = new EntityInsertionAdapter<Tour>(__db) {
      @Override
      public String createQuery() {
        // The column list and the 21 placeholders must stay in the same order as the indices used
        // in bind below. Adding or moving a column means editing this text, the bind method, both
        // statements of the update adapter and the index lookups of every reader. OR ABORT makes
        // SQLite stop the statement and report an error on a constraint violation, such as a row
        // that already has the same id, rather than replacing the existing row.
        return "INSERT OR ABORT INTO `tour` (`id`,`name`,`description`,`lang`,`time`,`price`,`show`,`tags`,`properties`,`cover`,`mode`,`nav_id`,`help_phone`,`show_controls`,`show_user_feedback`,`location_id`,`unlock_methods`,`start_policy`,`usage_policy`,`local_cdn`,`destination_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Writes each property into its 1-based parameter slot. Every slot is written on every call,
      // so a value left over from the previous Tour bound to the same statement never remains.
      @Override
      public void bind(SupportSQLiteStatement stmt, Tour value) {
        // The null test comes first because bindLong takes a primitive long; unboxing a null
        // Integer would throw NullPointerException. A null property is therefore bound as SQL
        // NULL. Every property below follows the same pattern.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          // name is bound as an integer, not as text; the readers below read this column back with
          // getInt into an Integer, so the column holds numbers.
          stmt.bindLong(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          // description is also bound as an integer and read back with getInt, the same way as
          // name.
          stmt.bindLong(3, value.getDescription());
        }
        if (value.getLang() == null) {
          stmt.bindNull(4);
        } else {
          // lang is the first text column; a non-null String is bound with bindString as it is.
          stmt.bindString(4, value.getLang());
        }
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getTime());
        }
        if (value.getPrice() == null) {
          stmt.bindNull(6);
        } else {
          // price is the only floating-point column: a non-null Double is bound with bindDouble
          // and read back with getDouble. For example, 12.5 is stored and returned as 12.5.
          stmt.bindDouble(6, value.getPrice());
        }
        if (value.getShow() == null) {
          stmt.bindNull(7);
        } else {
          // show is the column that the showable queries test with `show = 1`. Only the exact
          // value 1 passes that test; 0, NULL or any other number keeps a tour out of those
          // results.
          stmt.bindLong(7, value.getShow());
        }
        if (value.getTags() == null) {
          stmt.bindNull(8);
        } else {
          // tags and properties are stored as single strings as they are; nothing here splits or
          // parses them.
          stmt.bindString(8, value.getTags());
        }
        if (value.getProperties() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getProperties());
        }
        if (value.getCover() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getCover());
        }
        if (value.getMode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMode());
        }
        if (value.getNav_id() == null) {
          stmt.bindNull(12);
        } else {
          // nav_id, like the other *_id columns, is written as a plain integer; these binders do
          // not check it against any other table.
          stmt.bindLong(12, value.getNav_id());
        }
        if (value.getHelp_phone() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getHelp_phone());
        }
        if (value.getShow_controls() == null) {
          stmt.bindNull(14);
        } else {
          // show_controls and show_user_feedback are bound as integers; nothing in this class
          // limits them to 0 or 1.
          stmt.bindLong(14, value.getShow_controls());
        }
        if (value.getShow_user_feedback() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getShow_user_feedback());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(16);
        } else {
          // location_id is the column that getByBeaconUUID joins against location.id to find a
          // tour from a beacon.
          stmt.bindLong(16, value.getLocation_id());
        }
        if (value.getUnlock_methods() == null) {
          stmt.bindNull(17);
        } else {
          // unlock_methods, start_policy, usage_policy and local_cdn are stored as plain strings
          // in parameters 17 to 20.
          stmt.bindString(17, value.getUnlock_methods());
        }
        if (value.getStart_policy() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStart_policy());
        }
        if (value.getUsage_policy() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUsage_policy());
        }
        if (value.getLocal_cdn() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLocal_cdn());
        }
        if (value.getDestination_id() == null) {
          stmt.bindNull(21);
        } else {
          // destination_id fills the last slot, 21, matching the last column in the INSERT list;
          // it is the column that the two destination queries filter on.
          stmt.bindLong(21, value.getDestination_id());
        }
      }
    };
    // The delete adapter binds only the id. For example, a Tour whose id is 7 removes the row with
    // id 7 whatever its other fields hold.
    this.__deletionAdapterOfTour = new EntityDeletionOrUpdateAdapter<Tour>(__db) {
      @Override
      public String createQuery() {
        // Because of the WHERE clause, at most the rows whose id equals the bound value are
        // removed. An id that matches no row deletes nothing and raises no error.
        return "DELETE FROM `tour` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tour value) {
        // A null id is bound as SQL NULL. In SQL, `id = NULL` is never true, so deleting a Tour
        // with a null id removes no row.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // The update adapter writes every column, not only the ones that changed. Any property left
    // null on the Tour object therefore overwrites the stored value with NULL.
    this.__updateAdapterOfTour = new EntityDeletionOrUpdateAdapter<Tour>(__db) {
      @Override
      public String createQuery() {
        // Has 22 placeholders: 21 for the SET list in column order, plus one more for the WHERE
        // id. OR ABORT makes a constraint violation stop the statement with an error instead of
        // resolving the conflict.
        return "UPDATE OR ABORT `tour` SET `id` = ?,`name` = ?,`description` = ?,`lang` = ?,`time` = ?,`price` = ?,`show` = ?,`tags` = ?,`properties` = ?,`cover` = ?,`mode` = ?,`nav_id` = ?,`help_phone` = ?,`show_controls` = ?,`show_user_feedback` = ?,`location_id` = ?,`unlock_methods` = ?,`start_policy` = ?,`usage_policy` = ?,`local_cdn` = ?,`destination_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tour value) {
        // Parameters 1 to 21 follow the same order and null handling as the insert binder, so any
        // change to one binder must be mirrored in the other.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getDescription());
        }
        if (value.getLang() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLang());
        }
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getTime());
        }
        if (value.getPrice() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindDouble(6, value.getPrice());
        }
        if (value.getShow() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getShow());
        }
        if (value.getTags() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTags());
        }
        if (value.getProperties() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getProperties());
        }
        if (value.getCover() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getCover());
        }
        if (value.getMode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMode());
        }
        if (value.getNav_id() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getNav_id());
        }
        if (value.getHelp_phone() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getHelp_phone());
        }
        if (value.getShow_controls() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getShow_controls());
        }
        if (value.getShow_user_feedback() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getShow_user_feedback());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getLocation_id());
        }
        if (value.getUnlock_methods() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUnlock_methods());
        }
        if (value.getStart_policy() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStart_policy());
        }
        if (value.getUsage_policy() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUsage_policy());
        }
        if (value.getLocal_cdn() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLocal_cdn());
        }
        if (value.getDestination_id() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindLong(21, value.getDestination_id());
        }
        // Parameter 22 is the WHERE id, and it comes from the same getId as parameter 1. The
        // matched row therefore keeps its id: a Tour with id 12 produces `SET id = 12, ... WHERE
        // id = 12`. An update cannot move a row to a new id, and a null id matches no row, so
        // nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, value.getId());
        }
      }
    };
  }

  // Returns every row of `tour` as a new list of Tour objects. The SQL has no ORDER BY, so the
  // order is whatever SQLite returns. An empty table gives an empty list, never null.
  @Override
  public List<Tour> getAll() {
    final String _sql = "SELECT * FROM tour";
    // acquire takes a query object from a shared pool, sized for the given number of arguments
    // (zero here). It must be given back with release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A Room check that throws if this blocking call is made from inside a suspending transaction
    // on the database, before any query runs.
    __db.assertNotSuspendingTransaction();
    // The false argument asks DBUtil not to copy the cursor into memory first, and null means no
    // cancellation signal, so the query can't be stopped once started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    // Everything that reads the cursor sits inside try, so an exception in any lookup or
    // conversion still reaches the finally block that closes the cursor and releases the query.
    try {
      // Column indices are looked up once, by name, before the loop, so the position of columns in
      // the table doesn't matter. getColumnIndexOrThrow throws IllegalArgumentException when a
      // name is absent from the result, so a renamed column fails on the first call rather than
      // reading the wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
      final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
      final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      // The list is sized from the cursor's row count so that adding rows never grows it. With
      // zero rows, the loop body never runs and the empty list is returned.
      final List<Tour> _result = new ArrayList<Tour>(_cursor.getCount());
      // A fresh cursor sits before the first row, so the first moveToNext lands on row one, and
      // the loop ends once it returns false after the last row.
      while (_cursor.moveToNext()) {
        final Tour _item;
        // Each row gets its own new Tour, so objects in the returned list share no state with one
        // another.
        _item = new Tour();
        final Integer _tmpId;
        // NULL is tested before reading because getInt returns 0 for a NULL column, which would
        // make a missing id look like id 0. With the test, a NULL id becomes null and a stored 5
        // becomes 5.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          // name comes back through getInt into an Integer, matching the bindLong used when it was
          // written.
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          // Text columns use getString; the isNull test keeps a NULL apart from an empty string.
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _item.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _item.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          // price is read with getDouble; without the NULL test, a NULL price would come back as
          // 0.0 and look like a free tour.
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _item.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          // getAll applies no filter on show, so tours stored with 0 or NULL are returned too; the
          // show value is copied into the object for the caller to check.
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _item.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _item.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _item.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _item.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _item.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _item.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _item.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          // location_id is copied as stored; this method does not check that a matching location
          // row exists.
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _item.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _item.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _item.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _item.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        // The Tour is added only after all 21 setters have run, so the list never holds a partly
        // filled object.
        _result.add(_item);
      }
      // The list is returned from inside try; the finally block still runs before control goes
      // back to the caller, so the cursor is already closed when the list is used.
      return _result;
    } finally {
      // The cursor is closed first, then the query object goes back to the pool. After release,
      // the pooled object can be handed to another caller, so it must not be touched again here.
      _cursor.close();
      _statement.release();
    }
  }

  // Same mapping as getAll, but limited to rows whose show column equals 1. For example, rows with
  // show 1, 0, NULL and 2 give a list that holds only the first.
  @Override
  public List<Tour> getAllShowable() {
    // The filter is `= 1`, not a truth test: a show of 2 or -1 is excluded even though it is not
    // zero, and NULL never equals 1.
    final String _sql = "SELECT * FROM tour WHERE tour.show = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      // show is still read from each row even though the WHERE clause means every returned tour
      // has show equal to 1; the mapping is the same as in every other reader.
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
      final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
      final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      // An empty list is returned when no tour has show equal to 1.
      final List<Tour> _result = new ArrayList<Tour>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Tour _item;
        _item = new Tour();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _item.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _item.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _item.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          // Because of the filter, every returned Tour ends up with show equal to 1.
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _item.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _item.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _item.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _item.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _item.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _item.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _item.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _item.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _item.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _item.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _item.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        _result.add(_item);
      }
      // The returned list is a fresh ArrayList that the caller may change freely; it does not
      // affect the database.
      return _result;
    } finally {
      // Cleanup runs in the same order as in getAll: close the cursor, then release the pooled
      // query.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one tour by id. It returns the first matching row mapped to a Tour, or null when no
  // row has that id, so callers must check for null before use.
  @Override
  public Tour getById(final int id) {
    final String _sql = "SELECT * FROM tour WHERE tour.id = ?";
    // One argument slot is reserved, matching the single `?` in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Statement argument indices start at 1, not 0.
    int _argIndex = 1;
    // The int id is widened to long for bindLong; every int value fits, so no value changes.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The same 21 column lookups as the list readers; SELECT * returns all tour columns, so none
      // of them can be missing unless the table itself lacks them.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
      final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
      final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final Tour _result;
      // moveToFirst returns false when the cursor has no rows, which is the not-found case. Only
      // the first row is ever read, so any further matching rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new Tour();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          // id is read back from the row rather than taken from the argument, so the returned
          // object holds what the table stores.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _result.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _result.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _result.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _result.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _result.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _result.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _result.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _result.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _result.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _result.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _result.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _result.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _result.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _result.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _result.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _result.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
      } else {
        // A missing id yields null, not an empty Tour, so a returned object always comes from a
        // real row.
        _result = null;
      }
      // The single result, or null, leaves through the same try/finally path, so cleanup runs
      // whether or not a row was found.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every tour whose destination_id equals the argument, with no filter on show. An
  // unknown destination gives an empty list.
  @Override
  public List<Tour> getByDestinationId(final int destination_id) {
    // Rows whose destination_id is NULL never match, because NULL compares equal to no bound
    // value.
    final String _sql = "SELECT * FROM tour WHERE tour.destination_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The destination id is bound at slot 1 as a long, the same way getById binds its id.
    _statement.bindLong(_argIndex, destination_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
            final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
            final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
            final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      // The list starts with room for exactly the matched row count, for example 3 when three
      // tours share the destination.
      final List<Tour> _result = new ArrayList<Tour>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Tour _item;
        _item = new Tour();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _item.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _item.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _item.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _item.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _item.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _item.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _item.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _item.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _item.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _item.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _item.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _item.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _item.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _item.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          // destination_id comes back equal to the argument for every returned row, because the
          // WHERE clause requires it.
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        _result.add(_item);
      }
      // Returned in whatever order SQLite yields, since the SQL has no ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Combines the destination filter with the show filter. For destination 3, rows with
  // (destination_id, show) of (3, 1), (3, 0) and (4, 1) give only the first one.
  @Override
  public List<Tour> getShowableByDestinationId(final int destination_id) {
    // Both conditions must hold for a row to be included; a tour with show 1 under a different
    // destination, or with show 0 under this one, is left out.
    final String _sql = "SELECT * FROM tour WHERE tour.destination_id = ? AND tour.show = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Only the destination id is bound; the show value 1 is fixed in the SQL text, not passed as a
    // parameter.
    _statement.bindLong(_argIndex, destination_id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
            final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
            final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
            final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      // An empty list is returned when the destination has no tour with show equal to 1, including
      // when the destination has no tours at all.
      final List<Tour> _result = new ArrayList<Tour>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Tour _item;
        _item = new Tour();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _item.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _item.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _item.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _item.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          // show is always 1 here because of the WHERE clause; the field is still copied so that
          // the objects look the same as those from getAll.
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _item.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _item.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _item.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _item.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _item.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _item.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _item.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _item.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _item.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _item.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _item.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _item.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _item.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _item.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _item.setDestination_id(_tmpDestination_id);
        _result.add(_item);
      }
      // Same list contract as getShowable queries elsewhere in this class: a new list, possibly
      // empty, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the tour whose location has the given beacon UUID, by joining tour.location_id to
  // location.id. It returns the first match or null. The SQL has no ORDER BY, so if several tours
  // share a location with that beacon, which one is returned is not fixed by the query.
  @Override
  public Tour getByBeaconUUID(final String beacon_uuid) {
    // LOWER on both sides makes the match ignore letter case; for example the argument "AbC-1"
    // matches a stored "abc-1". Selecting only tour.* keeps the location columns out of the
    // result, so the name "id" below always refers to tour.id and not location.id.
    final String _sql = "SELECT tour.* FROM tour JOIN location ON tour.location_id = location.id WHERE LOWER(location.beacon_uuid) = LOWER(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null UUID is bound as SQL NULL. LOWER(NULL) is NULL and comparing anything with NULL is
    // never true, so a null argument always leads to a null result.
    if (beacon_uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, beacon_uuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column names resolve against the joined result, which holds only tour columns because
      // of tour.*, so these lookups match the ones in the single-table queries.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfShow = CursorUtil.getColumnIndexOrThrow(_cursor, "show");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfNavId = CursorUtil.getColumnIndexOrThrow(_cursor, "nav_id");
      final int _cursorIndexOfHelpPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "help_phone");
      final int _cursorIndexOfShowControls = CursorUtil.getColumnIndexOrThrow(_cursor, "show_controls");
      final int _cursorIndexOfShowUserFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "show_user_feedback");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfUnlockMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_methods");
      final int _cursorIndexOfStartPolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "start_policy");
            final int _cursorIndexOfUsagePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "usage_policy");
            final int _cursorIndexOfLocalCdn = CursorUtil.getColumnIndexOrThrow(_cursor, "local_cdn");
            final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final Tour _result;
      // An empty result, meaning no location with that beacon or no tour at such a location, skips
      // the mapping and falls through to null.
      if(_cursor.moveToFirst()) {
        _result = new Tour();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getInt(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final Integer _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getInt(_cursorIndexOfDescription);
        }
        _result.setDescription(_tmpDescription);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final Integer _tmpTime;
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmpTime = null;
        } else {
          _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        }
        _result.setTime(_tmpTime);
        final Double _tmpPrice;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmpPrice = null;
        } else {
          _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
        }
        _result.setPrice(_tmpPrice);
        final Integer _tmpShow;
        if (_cursor.isNull(_cursorIndexOfShow)) {
          _tmpShow = null;
        } else {
          _tmpShow = _cursor.getInt(_cursorIndexOfShow);
        }
        _result.setShow(_tmpShow);
        final String _tmpTags;
        if (_cursor.isNull(_cursorIndexOfTags)) {
          _tmpTags = null;
        } else {
          _tmpTags = _cursor.getString(_cursorIndexOfTags);
        }
        _result.setTags(_tmpTags);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _result.setProperties(_tmpProperties);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _result.setCover(_tmpCover);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _result.setMode(_tmpMode);
        final Integer _tmpNav_id;
        if (_cursor.isNull(_cursorIndexOfNavId)) {
          _tmpNav_id = null;
        } else {
          _tmpNav_id = _cursor.getInt(_cursorIndexOfNavId);
        }
        _result.setNav_id(_tmpNav_id);
        final String _tmpHelp_phone;
        if (_cursor.isNull(_cursorIndexOfHelpPhone)) {
          _tmpHelp_phone = null;
        } else {
          _tmpHelp_phone = _cursor.getString(_cursorIndexOfHelpPhone);
        }
        _result.setHelp_phone(_tmpHelp_phone);
        final Integer _tmpShow_controls;
        if (_cursor.isNull(_cursorIndexOfShowControls)) {
          _tmpShow_controls = null;
        } else {
          _tmpShow_controls = _cursor.getInt(_cursorIndexOfShowControls);
        }
        _result.setShow_controls(_tmpShow_controls);
        final Integer _tmpShow_user_feedback;
        if (_cursor.isNull(_cursorIndexOfShowUserFeedback)) {
          _tmpShow_user_feedback = null;
        } else {
          _tmpShow_user_feedback = _cursor.getInt(_cursorIndexOfShowUserFeedback);
        }
        _result.setShow_user_feedback(_tmpShow_user_feedback);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          // location_id of the returned tour equals the id of the location whose beacon matched,
          // because that equality is the join condition.
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _result.setLocation_id(_tmpLocation_id);
        final String _tmpUnlock_methods;
        if (_cursor.isNull(_cursorIndexOfUnlockMethods)) {
          _tmpUnlock_methods = null;
        } else {
          _tmpUnlock_methods = _cursor.getString(_cursorIndexOfUnlockMethods);
        }
        _result.setUnlock_methods(_tmpUnlock_methods);
        final String _tmpStart_policy;
        if (_cursor.isNull(_cursorIndexOfStartPolicy)) {
          _tmpStart_policy = null;
        } else {
          _tmpStart_policy = _cursor.getString(_cursorIndexOfStartPolicy);
        }
        _result.setStart_policy(_tmpStart_policy);
        final String _tmpUsage_policy;
        if (_cursor.isNull(_cursorIndexOfUsagePolicy)) {
          _tmpUsage_policy = null;
        } else {
          _tmpUsage_policy = _cursor.getString(_cursorIndexOfUsagePolicy);
        }
        _result.setUsage_policy(_tmpUsage_policy);
        final String _tmpLocal_cdn;
        if (_cursor.isNull(_cursorIndexOfLocalCdn)) {
          _tmpLocal_cdn = null;
        } else {
          _tmpLocal_cdn = _cursor.getString(_cursorIndexOfLocalCdn);
        }
        _result.setLocal_cdn(_tmpLocal_cdn);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
      } else {
        // null here means either that no location has this beacon UUID or that no tour points to
        // such a location; the query does not tell the two cases apart.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally on this path as well, so a pooled query is never left checked out,
      // even when mapping throws.
      _statement.release();
    }
  }

  // Reports that this DAO needs no type converters: every property is bound and read directly as
  // Integer, Double or String. The empty list it returns is immutable.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
