/*
 * Runs one parameterised query for a location id and maps the first matching row into a Location,
 * or returns null when nothing matches. Every column's index is looked up by name before any row
 * is read, so a missing column throws even for an empty result. NULL values become null fields
 * rather than 0, and the pooled statement and the cursor are released in finally on every path.
 */
package com.torrarix.legendr.dao.tour;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.torrarix.legendr.entities.tour.Location;

import java.util.Collections;
import java.util.List;

/**
 * Reads the `location` table by id.
 */
@SuppressWarnings("unchecked")
public final class LocationDao_Impl implements LocationDao {
  /**
   * The database every query runs against, fixed at construction; TourDatabase_Impl passes itself
   * when it first creates this DAO.
   */
  private final RoomDatabase __db;

  public LocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Location getById(final int id) {
    // The id is bound to the ? placeholder rather than written into the SQL text.
    final String _sql = "SELECT * FROM location WHERE location.id = ?";
    // Takes a pooled statement with room for one argument; it must go back to the pool, which
    // happens in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal; the cursor is closed below whatever happens.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Throws IllegalArgumentException if the result has no column of this name, before any row
      // is looked at.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDestinationId = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfInstallationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "installation_date");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfBeaconUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "beacon_uuid");
      final int _cursorIndexOfRange = CursorUtil.getColumnIndexOrThrow(_cursor, "range");
      final Location _result;
      // False for an empty result. When several rows match, only the first is read, though id is
      // the table's primary key in TourDatabase_Impl's schema.
      if(_cursor.moveToFirst()) {
        _result = new Location();
        final Integer _tmpId;
        // NULL is tested first because getInt returns 0 for a NULL column, so a row with no id
        // gives a null id, not 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final Integer _tmpDestination_id;
        if (_cursor.isNull(_cursorIndexOfDestinationId)) {
          _tmpDestination_id = null;
        } else {
          _tmpDestination_id = _cursor.getInt(_cursorIndexOfDestinationId);
        }
        _result.setDestination_id(_tmpDestination_id);
        final String _tmpLatitude;
        // Latitude and longitude are TEXT columns and are passed on as strings, unparsed.
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
        }
        _result.setLatitude(_tmpLatitude);
        final String _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
        }
        _result.setLongitude(_tmpLongitude);
        final String _tmpInstallation_date;
        if (_cursor.isNull(_cursorIndexOfInstallationDate)) {
          _tmpInstallation_date = null;
        } else {
          _tmpInstallation_date = _cursor.getString(_cursorIndexOfInstallationDate);
        }
        _result.setInstallation_date(_tmpInstallation_date);
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        _result.setCode(_tmpCode);
        final String _tmpMode;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmpMode = null;
        } else {
          _tmpMode = _cursor.getString(_cursorIndexOfMode);
        }
        _result.setMode(_tmpMode);
        final String _tmpDetails;
        if (_cursor.isNull(_cursorIndexOfDetails)) {
          _tmpDetails = null;
        } else {
          _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        }
        _result.setDetails(_tmpDetails);
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        _result.setAddress(_tmpAddress);
        final String _tmpBeacon_uuid;
        if (_cursor.isNull(_cursorIndexOfBeaconUuid)) {
          _tmpBeacon_uuid = null;
        } else {
          _tmpBeacon_uuid = _cursor.getString(_cursorIndexOfBeaconUuid);
        }
        _result.setBeacon_uuid(_tmpBeacon_uuid);
        final Integer _tmpRange;
        if (_cursor.isNull(_cursorIndexOfRange)) {
          _tmpRange = null;
        } else {
          _tmpRange = _cursor.getInt(_cursorIndexOfRange);
        }
        _result.setRange(_tmpRange);
      } else {
        // Callers test the result for null when the id has no row.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement runs on the normal path, the no-row
      // path and after an exception alike.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, since each column maps straight to Integer or String;
   * TourDatabase_Impl collects this list for Room.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
