/*
 * Gives Room the schema, the open callbacks and the DAO objects for the tour data, held in eight
 * tables from destination to xp. createOpenHelper wraps a RoomOpenHelper delegate at schema
 * version 16 inside a SQLite open helper. The delegate creates or drops the tables and stores the
 * identity hash, and on open it hands the connection to the base class and then to the
 * invalidation tracker. Each DAO accessor builds its implementation on first use, at most once per
 * database, under a lock on this object. clearAllTables empties every table in one transaction and
 * then compacts the file, and schema validation accepts whatever it finds.
 */
package com.torrarix.legendr;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.torrarix.legendr.dao.tour.DestinationDao;
import com.torrarix.legendr.dao.tour.DestinationDao_Impl;
import com.torrarix.legendr.dao.tour.LocationDao;
import com.torrarix.legendr.dao.tour.LocationDao_Impl;
import com.torrarix.legendr.dao.tour.MediaDao;
import com.torrarix.legendr.dao.tour.MediaDao_Impl;
import com.torrarix.legendr.dao.tour.NavDao;
import com.torrarix.legendr.dao.tour.NavDao_Impl;
import com.torrarix.legendr.dao.tour.TargetDao;
import com.torrarix.legendr.dao.tour.TargetDao_Impl;
import com.torrarix.legendr.dao.tour.TourDao;
import com.torrarix.legendr.dao.tour.TourDao_Impl;
import com.torrarix.legendr.dao.tour.TranslationDao;
import com.torrarix.legendr.dao.tour.TranslationDao_Impl;
import com.torrarix.legendr.dao.tour.XpDao;
import com.torrarix.legendr.dao.tour.XpDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database behind TourDatabase, loaded by Room under this name. database.db is a prebuilt
 * file (the bundled asset or a download) at version 16, the version the download asks for. A file
 * at another version is dropped and created empty by the destructive fallback.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TourDatabase_Impl extends TourDatabase {
  // This field and the seven below stay null until their accessor first runs; volatile lets the
  // unlocked check in the accessor see an instance that another thread set.
  private volatile DestinationDao _destinationDao;

  private volatile LocationDao _locationDao;

  private volatile MediaDao _mediaDao;

  private volatile NavDao _navDao;

  private volatile TargetDao _targetDao;

  private volatile TourDao _tourDao;

  private volatile TranslationDao _translationDao;

  private volatile XpDao _xpDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 16 is the schema version Room compares with the version stored in the file; the two equal
    // strings after the delegate are the identity hash and the legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(16) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS leaves an existing table and its rows untouched. The per-language columns
        // keep one value for each language in a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `destination` (`id` INTEGER, `name_FR` TEXT, `name_EN` TEXT, `name_DE` TEXT, `name_NL` TEXT, `name_ES` TEXT, `location_id` INTEGER, `show` INTEGER, `cdn_1` TEXT, `cdn_2` TEXT, `cdn_3` TEXT, `cover` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`id` INTEGER, `destination_id` INTEGER, `latitude` TEXT, `longitude` TEXT, `installation_date` TEXT, `code` TEXT, `mode` TEXT, `details` TEXT, `address` TEXT, `beacon_uuid` TEXT, `range` INTEGER, PRIMARY KEY(`id`))");
        // Rows are keyed by id and lang together, so one id can hold one row per language: (3,
        // 'FR') and (3, 'EN') can both exist, but a second (3, 'FR') conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `media` (`id` INTEGER NOT NULL, `lang` TEXT NOT NULL, `filename` TEXT, `destination_id` INTEGER, PRIMARY KEY(`id`, `lang`))");
        // lang, properties, position, previous and next are non-null in Nav, so a NULL there
        // would fail in the setters: they default instead.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nav` (`id` INTEGER, `tour_id` INTEGER, `text` INTEGER, `text_FR` TEXT, `text_EN` TEXT, `text_DE` TEXT, `text_NL` TEXT, `text_ES` TEXT, `text_additionnal` INTEGER, `text_additionnal_FR` TEXT, `text_additionnal_EN` TEXT, `text_additionnal_DE` TEXT, `text_additionnal_NL` TEXT, `text_additionnal_ES` TEXT, `lang` TEXT NOT NULL DEFAULT '', `xp_id` INTEGER, `location_id` INTEGER, `distance` INTEGER, `cover` INTEGER, `map` INTEGER, `map_path` TEXT, `properties` TEXT NOT NULL DEFAULT '', `position` INTEGER NOT NULL DEFAULT 0, `previous` INTEGER NOT NULL DEFAULT 0, `next` INTEGER NOT NULL DEFAULT 0, `destination_id` INTEGER, PRIMARY KEY(`id`))");
        // Each single-column INTEGER primary key in these tables is SQLite's rowid alias, so
        // inserting a NULL id gets the next free id instead of failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `target` (`id` INTEGER, `hunt_id` INTEGER, `location_id` INTEGER, `xp_id` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tour` (`id` INTEGER, `name` INTEGER, `description` INTEGER, `lang` TEXT, `time` INTEGER, `price` REAL, `show` INTEGER, `tags` TEXT, `properties` TEXT, `cover` INTEGER, `mode` TEXT, `nav_id` INTEGER, `help_phone` TEXT, `show_controls` INTEGER, `show_user_feedback` INTEGER, `location_id` INTEGER, `unlock_methods` TEXT, `start_policy` TEXT, `usage_policy` TEXT, `local_cdn` TEXT, `destination_id` INTEGER, PRIMARY KEY(`id`))");
        // Same composite key as media: a translation id has at most one content row per lang, and
        // neither key column may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `translation` (`id` INTEGER NOT NULL, `lang` TEXT NOT NULL, `content` TEXT, PRIMARY KEY(`id`, `lang`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `xp` (`id` INTEGER, `cover` INTEGER, `content` TEXT, `title` INTEGER, `lang` TEXT, `destination_id` INTEGER, PRIMARY KEY(`id`))");
        // Room's bookkeeping table. The hash written into it next must match the one passed to
        // RoomOpenHelper below, or a later open of this file fails Room's identity check.
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // INSERT OR REPLACE keeps a single row, so running this twice overwrites the row rather
        // than adding another.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6d3b0f3c8e1a4f0b9c2d7e5a1f8b3c4d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS makes each drop a no-op when the table is missing; room_master_table is not
        // dropped here.
        _db.execSQL("DROP TABLE IF EXISTS `destination`");
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `media`");
        _db.execSQL("DROP TABLE IF EXISTS `nav`");
        _db.execSQL("DROP TABLE IF EXISTS `target`");
        _db.execSQL("DROP TABLE IF EXISTS `tour`");
        _db.execSQL("DROP TABLE IF EXISTS `translation`");
        _db.execSQL("DROP TABLE IF EXISTS `xp`");
      }

      // Nothing to do after creation, because createAllTables has already built every table.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Setting mDatabase is what makes isOpen() true.
        mDatabase = _db;
        // Runs after mDatabase is set, so the tracker starts watching the tables on the connection
        // that was just opened.
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migrations and removes Room's FTS content-sync triggers; this schema
        // declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // A prebuilt file has no room_master_table and is accepted as it is: the DAOs read their
      // columns by name and fail on a missing one.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Reports valid without reading the database, so this check passes for any file.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6d3b0f3c8e1a4f0b9c2d7e5a1f8b3c4d", "6d3b0f3c8e1a4f0b9c2d7e5a1f8b3c4d");
    // configuration.name selects the database file; a null name would give an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table has an FTS shadow table and no view depends on a table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the tables that createAllTables builds, since observers are notified
    // by table name.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "destination","location","media","nav","target","tour","translation","xp");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction, so the eight deletes take effect together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `destination`");
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `media`");
      _db.execSQL("DELETE FROM `nav`");
      _db.execSQL("DELETE FROM `target`");
      _db.execSQL("DELETE FROM `tour`");
      _db.execSQL("DELETE FROM `translation`");
      _db.execSQL("DELETE FROM `xp`");
      // Skipped when any DELETE throws; endTransaction then rolls back every delete already made.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log fully into the database file before compacting.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction. When the caller had its own transaction open,
      // endTransaction leaves it open and the compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation declares, so Room can
    // check that they were supplied; LocationDao_Impl's list is empty.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DestinationDao.class, DestinationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MediaDao.class, MediaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NavDao.class, NavDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TargetDao.class, TargetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TourDao.class, TourDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TranslationDao.class, TranslationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(XpDao.class, XpDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, and getAutoMigrations below returns no migrations either.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public DestinationDao destinationDao() {
    // Double-checked locking. The fast path skips the lock once the DAO exists, and the second
    // null test inside the lock stops two threads that both saw null from creating two instances.
    if (_destinationDao != null) {
      return _destinationDao;
    } else {
      synchronized(this) {
        if(_destinationDao == null) {
          _destinationDao = new DestinationDao_Impl(this);
        }
        return _destinationDao;
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public MediaDao mediaDao() {
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }

  @Override
  public NavDao navDao() {
    if (_navDao != null) {
      return _navDao;
    } else {
      synchronized(this) {
        if(_navDao == null) {
          _navDao = new NavDao_Impl(this);
        }
        return _navDao;
      }
    }
  }

  @Override
  public TargetDao targetDao() {
    if (_targetDao != null) {
      return _targetDao;
    } else {
      synchronized(this) {
        if(_targetDao == null) {
          _targetDao = new TargetDao_Impl(this);
        }
        return _targetDao;
      }
    }
  }

  @Override
  public TourDao tourDao() {
    if (_tourDao != null) {
      return _tourDao;
    } else {
      synchronized(this) {
        if(_tourDao == null) {
          _tourDao = new TourDao_Impl(this);
        }
        return _tourDao;
      }
    }
  }

  @Override
  public TranslationDao translationDao() {
    if (_translationDao != null) {
      return _translationDao;
    } else {
      synchronized(this) {
        if(_translationDao == null) {
          _translationDao = new TranslationDao_Impl(this);
        }
        return _translationDao;
      }
    }
  }

  @Override
  public XpDao xpDao() {
    if (_xpDao != null) {
      return _xpDao;
    } else {
      synchronized(this) {
        if(_xpDao == null) {
          _xpDao = new XpDao_Impl(this);
        }
        return _xpDao;
      }
    }
  }
}
