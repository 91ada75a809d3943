/*
 * Maps `nav` rows to and from Nav objects through one RoomDatabase. The constructor builds an
 * insertion adapter, a deletion adapter and an update adapter; each holds a fixed SQL string and a
 * bind method that copies Nav getters into numbered placeholders. getById runs a one-parameter
 * SELECT and copies the columns back through Nav setters. The SQL strings, the bind methods and
 * the cursor reads must agree on the same 26 columns in the same order, so adding or reordering a
 * column means changing all of them together. Nullable fields are written as SQL NULL and read
 * back as null, while position, previous and next are handled as plain ints.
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

import com.torrarix.legendr.entities.tour.Nav;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class NavDao_Impl implements NavDao {
  /**
   * Database shared by the three adapters and by getById; every statement in this class compiles
   * and runs against it.
   */
  private final RoomDatabase __db;

  /**
   * Writes one Nav as a new row; its bind method numbers placeholders 1 to 26 in the order of the
   * column list in its query string.
   */
  private final EntityInsertionAdapter<Nav> __insertionAdapterOfNav;

  /**
   * Deletes by primary key only, so every field of the Nav except id is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<Nav> __deletionAdapterOfNav;

  /**
   * Rewrites all 26 columns of the row whose id equals the Nav's id.
   */
  private final EntityDeletionOrUpdateAdapter<Nav> __updateAdapterOfNav;

  /**
   * Builds the three adapters once, each tied to the same database, so they are reused for every
   * call instead of being rebuilt per operation.
   */
  public NavDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass: createQuery supplies the SQL text, and bind fills its placeholders for
    // each entity passed in.
    this.__insertionAdapterOfNav = new EntityInsertionAdapter<Nav>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict such as an id that already exists aborts this
        // statement and surfaces as an exception instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `nav` (`id`,`tour_id`,`text`,`text_FR`,`text_EN`,`text_DE`,`text_NL`,`text_ES`,`text_additionnal`,`text_additionnal_FR`,`text_additionnal_EN`,`text_additionnal_DE`,`text_additionnal_NL`,`text_additionnal_ES`,`lang`,`xp_id`,`location_id`,`distance`,`cover`,`map`,`map_path`,`properties`,`position`,`previous`,`next`,`destination_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nav value) {
        // Boxed fields are checked for null first, so a null field is stored as SQL NULL rather
        // than being unboxed.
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
        // text is bound as a number, not a string: unlike the per-language text_XX columns it
        // holds an integer, and getById reads it back with getInt.
        if (value.getText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getText());
        }
        if (value.getText_FR() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getText_FR());
        }
        if (value.getText_EN() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getText_EN());
        }
        if (value.getText_DE() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getText_DE());
        }
        if (value.getText_NL() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getText_NL());
        }
        if (value.getText_ES() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getText_ES());
        }
        // text_additionnal follows the same rule as text: it is an integer column, while its
        // per-language companions are strings.
        if (value.getText_additionnal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getText_additionnal());
        }
        if (value.getText_additionnal_FR() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getText_additionnal_FR());
        }
        if (value.getText_additionnal_EN() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getText_additionnal_EN());
        }
        if (value.getText_additionnal_DE() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getText_additionnal_DE());
        }
        if (value.getText_additionnal_NL() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getText_additionnal_NL());
        }
        if (value.getText_additionnal_ES() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getText_additionnal_ES());
        }
        if (value.getLang() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLang());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getXp_id());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getLocation_id());
        }
        if (value.getDistance() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getDistance());
        }
        if (value.getCover() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getCover());
        }
        if (value.getMap() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getMap());
        }
        if (value.getMap_path() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getMap_path());
        }
        if (value.getProperties() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getProperties());
        }
        // position, previous and next are bound with no null check, and getById reads them into
        // int locals, so these three columns are treated as always holding a value.
        stmt.bindLong(23, value.getPosition());
        stmt.bindLong(24, value.getPrevious());
        stmt.bindLong(25, value.getNext());
        // destination_id goes back to the null check because, unlike the three fields before it,
        // it is nullable.
        if (value.getDestination_id() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getDestination_id());
        }
      }
    };
    // Needs only the id, bound into the single placeholder of the WHERE clause.
    this.__deletionAdapterOfNav = new EntityDeletionOrUpdateAdapter<Nav>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `nav` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nav value) {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so such a Nav deletes
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Binds 27 values: the 26 SET columns in the same order as the insert, then the id again for
    // the WHERE clause.
    this.__updateAdapterOfNav = new EntityDeletionOrUpdateAdapter<Nav>(__db) {
      @Override
      public String createQuery() {
        // SET `id` = ? writes back the same value the WHERE clause matches on, so the row keeps
        // its id. OR ABORT turns a constraint conflict into an exception.
        return "UPDATE OR ABORT `nav` SET `id` = ?,`tour_id` = ?,`text` = ?,`text_FR` = ?,`text_EN` = ?,`text_DE` = ?,`text_NL` = ?,`text_ES` = ?,`text_additionnal` = ?,`text_additionnal_FR` = ?,`text_additionnal_EN` = ?,`text_additionnal_DE` = ?,`text_additionnal_NL` = ?,`text_additionnal_ES` = ?,`lang` = ?,`xp_id` = ?,`location_id` = ?,`distance` = ?,`cover` = ?,`map` = ?,`map_path` = ?,`properties` = ?,`position` = ?,`previous` = ?,`next` = ?,`destination_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nav value) {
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
        if (value.getText() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getText());
        }
        if (value.getText_FR() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getText_FR());
        }
        if (value.getText_EN() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getText_EN());
        }
        if (value.getText_DE() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getText_DE());
        }
        if (value.getText_NL() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getText_NL());
        }
        if (value.getText_ES() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getText_ES());
        }
        if (value.getText_additionnal() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getText_additionnal());
        }
        if (value.getText_additionnal_FR() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getText_additionnal_FR());
        }
        if (value.getText_additionnal_EN() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getText_additionnal_EN());
        }
        if (value.getText_additionnal_DE() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getText_additionnal_DE());
        }
        if (value.getText_additionnal_NL() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getText_additionnal_NL());
        }
        if (value.getText_additionnal_ES() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getText_additionnal_ES());
        }
        if (value.getLang() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLang());
        }
        if (value.getXp_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getXp_id());
        }
        if (value.getLocation_id() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getLocation_id());
        }
        if (value.getDistance() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.getDistance());
        }
        if (value.getCover() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getCover());
        }
        if (value.getMap() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindLong(20, value.getMap());
        }
        if (value.getMap_path() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getMap_path());
        }
        if (value.getProperties() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getProperties());
        }
        stmt.bindLong(23, value.getPosition());
        stmt.bindLong(24, value.getPrevious());
        stmt.bindLong(25, value.getNext());
        if (value.getDestination_id() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getDestination_id());
        }
        // Placeholder 27 is the WHERE id. As with delete, a null id matches no row, so the update
        // changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getId());
        }
      }
    };
  }

  /**
   * Returns the Nav whose id matches, or null when no row has that id.
   */
  @Override
  public Nav getById(final int id) {
    final String _sql = "SELECT * FROM nav WHERE nav.id = ?";
    // Takes a pooled query object with room for one argument; it must be handed back with release,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Throws if the calling thread is inside a suspending transaction, which this blocking query
    // must not be mixed with.
    __db.assertNotSuspendingTransaction();
    // false asks for no copy of the cursor and null passes no cancellation signal, so the cursor
    // reads straight from the database until it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because SELECT * gives no fixed order. A missing column
      // throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTourId = CursorUtil.getColumnIndexOrThrow(_cursor, "tour_id");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTextFR = CursorUtil.getColumnIndexOrThrow(_cursor, "text_FR");
      final int _cursorIndexOfTextEN = CursorUtil.getColumnIndexOrThrow(_cursor, "text_EN");
      final int _cursorIndexOfTextDE = CursorUtil.getColumnIndexOrThrow(_cursor, "text_DE");
      final int _cursorIndexOfTextNL = CursorUtil.getColumnIndexOrThrow(_cursor, "text_NL");
      final int _cursorIndexOfTextES = CursorUtil.getColumnIndexOrThrow(_cursor, "text_ES");
      final int _cursorIndexOfTextAdditionnal = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal");
      final int _cursorIndexOfTextAdditionnalFR = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal_FR");
      final int _cursorIndexOfTextAdditionnalEN = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal_EN");
      final int _cursorIndexOfTextAdditionnalDE = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal_DE");
      final int _cursorIndexOfTextAdditionnalNL = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal_NL");
      final int _cursorIndexOfTextAdditionnalES = CursorUtil.getColumnIndexOrThrow(_cursor, "text_additionnal_ES");
      final int _cursorIndexOfLang = CursorUtil.getColumnIndexOrThrow(_cursor, "lang");
      final int _cursorIndexOfXpId = CursorUtil.getColumnIndexOrThrow(_cursor, "xp_id");
      final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "location_id");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
      final int _cursorIndexOfMapPath = CursorUtil.getColumnIndexOrThrow(_cursor, "map_path");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfPrevious = CursorUtil.getColumnIndexOrThrow(_cursor, "previous");
      final int _cursorIndexOfNext = CursorUtil.getColumnIndexOrThrow(_cursor, "next");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final Nav _result;
      // Only the first row is used; if several rows shared this id, the others would be ignored.
      if(_cursor.moveToFirst()) {
        _result = new Nav();
        final Integer _tmpId;
        // Each nullable column is tested with isNull so that SQL NULL becomes a Java null; getInt
        // alone returns a primitive and could not show it.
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
        final Integer _tmpText;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _tmpText = null;
        } else {
          // text is read as an integer, matching how the insert and update adapters bind it.
          _tmpText = _cursor.getInt(_cursorIndexOfText);
        }
        _result.setText(_tmpText);
        final String _tmpText_FR;
        if (_cursor.isNull(_cursorIndexOfTextFR)) {
          _tmpText_FR = null;
        } else {
          _tmpText_FR = _cursor.getString(_cursorIndexOfTextFR);
        }
        _result.setText_FR(_tmpText_FR);
        final String _tmpText_EN;
        if (_cursor.isNull(_cursorIndexOfTextEN)) {
          _tmpText_EN = null;
        } else {
          _tmpText_EN = _cursor.getString(_cursorIndexOfTextEN);
        }
        _result.setText_EN(_tmpText_EN);
        final String _tmpText_DE;
        if (_cursor.isNull(_cursorIndexOfTextDE)) {
          _tmpText_DE = null;
        } else {
          _tmpText_DE = _cursor.getString(_cursorIndexOfTextDE);
        }
        _result.setText_DE(_tmpText_DE);
        final String _tmpText_NL;
        if (_cursor.isNull(_cursorIndexOfTextNL)) {
          _tmpText_NL = null;
        } else {
          _tmpText_NL = _cursor.getString(_cursorIndexOfTextNL);
        }
        _result.setText_NL(_tmpText_NL);
        final String _tmpText_ES;
        if (_cursor.isNull(_cursorIndexOfTextES)) {
          _tmpText_ES = null;
        } else {
          _tmpText_ES = _cursor.getString(_cursorIndexOfTextES);
        }
        _result.setText_ES(_tmpText_ES);
        final Integer _tmpText_additionnal;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnal)) {
          _tmpText_additionnal = null;
        } else {
          _tmpText_additionnal = _cursor.getInt(_cursorIndexOfTextAdditionnal);
        }
        _result.setText_additionnal(_tmpText_additionnal);
        final String _tmpText_additionnal_FR;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnalFR)) {
          _tmpText_additionnal_FR = null;
        } else {
          _tmpText_additionnal_FR = _cursor.getString(_cursorIndexOfTextAdditionnalFR);
        }
        _result.setText_additionnal_FR(_tmpText_additionnal_FR);
        final String _tmpText_additionnal_EN;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnalEN)) {
          _tmpText_additionnal_EN = null;
        } else {
          _tmpText_additionnal_EN = _cursor.getString(_cursorIndexOfTextAdditionnalEN);
        }
        _result.setText_additionnal_EN(_tmpText_additionnal_EN);
        final String _tmpText_additionnal_DE;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnalDE)) {
          _tmpText_additionnal_DE = null;
        } else {
          _tmpText_additionnal_DE = _cursor.getString(_cursorIndexOfTextAdditionnalDE);
        }
        _result.setText_additionnal_DE(_tmpText_additionnal_DE);
        final String _tmpText_additionnal_NL;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnalNL)) {
          _tmpText_additionnal_NL = null;
        } else {
          _tmpText_additionnal_NL = _cursor.getString(_cursorIndexOfTextAdditionnalNL);
        }
        _result.setText_additionnal_NL(_tmpText_additionnal_NL);
        final String _tmpText_additionnal_ES;
        if (_cursor.isNull(_cursorIndexOfTextAdditionnalES)) {
          _tmpText_additionnal_ES = null;
        } else {
          _tmpText_additionnal_ES = _cursor.getString(_cursorIndexOfTextAdditionnalES);
        }
        _result.setText_additionnal_ES(_tmpText_additionnal_ES);
        final String _tmpLang;
        if (_cursor.isNull(_cursorIndexOfLang)) {
          _tmpLang = null;
        } else {
          _tmpLang = _cursor.getString(_cursorIndexOfLang);
        }
        _result.setLang(_tmpLang);
        final Integer _tmpXp_id;
        if (_cursor.isNull(_cursorIndexOfXpId)) {
          _tmpXp_id = null;
        } else {
          _tmpXp_id = _cursor.getInt(_cursorIndexOfXpId);
        }
        _result.setXp_id(_tmpXp_id);
        final Integer _tmpLocation_id;
        if (_cursor.isNull(_cursorIndexOfLocationId)) {
          _tmpLocation_id = null;
        } else {
          _tmpLocation_id = _cursor.getInt(_cursorIndexOfLocationId);
        }
        _result.setLocation_id(_tmpLocation_id);
        final Integer _tmpDistance;
        if (_cursor.isNull(_cursorIndexOfDistance)) {
          _tmpDistance = null;
        } else {
          _tmpDistance = _cursor.getInt(_cursorIndexOfDistance);
        }
        _result.setDistance(_tmpDistance);
        final Integer _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getInt(_cursorIndexOfCover);
        }
        _result.setCover(_tmpCover);
        final Integer _tmpMap;
        if (_cursor.isNull(_cursorIndexOfMap)) {
          _tmpMap = null;
        } else {
          _tmpMap = _cursor.getInt(_cursorIndexOfMap);
        }
        _result.setMap(_tmpMap);
        final String _tmpMap_path;
        if (_cursor.isNull(_cursorIndexOfMapPath)) {
          _tmpMap_path = null;
        } else {
          _tmpMap_path = _cursor.getString(_cursorIndexOfMapPath);
        }
        _result.setMap_path(_tmpMap_path);
        final String _tmpProperties;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmpProperties = null;
        } else {
          _tmpProperties = _cursor.getString(_cursorIndexOfProperties);
        }
        _result.setProperties(_tmpProperties);
        // position, previous and next skip the isNull test because they go into int fields, so
        // there is no null to keep.
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        _result.setPosition(_tmpPosition);
        final int _tmpPrevious;
        _tmpPrevious = _cursor.getInt(_cursorIndexOfPrevious);
        _result.setPrevious(_tmpPrevious);
        final int _tmpNext;
        _tmpNext = _cursor.getInt(_cursorIndexOfNext);
        _result.setNext(_tmpNext);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
      } else {
        // When no row matches, the method returns null rather than an empty Nav, so callers must
        // check the result.
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path, including a throw from a column lookup, so the cursor is always closed
      // and the query object goes back to its pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because every column maps to an integer or a String, so no type
   * converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
