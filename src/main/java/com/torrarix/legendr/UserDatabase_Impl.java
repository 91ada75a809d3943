/*
 * Gives Room the schema, the open callbacks and the DAO objects for user-side records in five
 * tables: user, tour, device_info, xp and orders, each holding json_data text and a sync_state. It
 * follows the same pattern as TourDatabase_Impl. A RoomOpenHelper delegate, here at schema version
 * 1, creates or drops the tables and stores its identity hash. onOpen hands the connection to the
 * base class and the invalidation tracker, and each DAO is created lazily, once, under a lock on
 * this object. clearAllTables empties all five tables in one transaction and then checkpoints and
 * vacuums the file.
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

import com.torrarix.legendr.dao.user.DeviceInfoDao;
import com.torrarix.legendr.dao.user.DeviceInfoDao_Impl;
import com.torrarix.legendr.dao.user.OrdersDao;
import com.torrarix.legendr.dao.user.OrdersDao_Impl;
import com.torrarix.legendr.dao.user.TourSessionDao;
import com.torrarix.legendr.dao.user.TourSessionDao_Impl;
import com.torrarix.legendr.dao.user.UserDao;
import com.torrarix.legendr.dao.user.UserDao_Impl;
import com.torrarix.legendr.dao.user.XPSessionDao;
import com.torrarix.legendr.dao.user.XPSessionDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database behind UserDatabase, loaded by Room under this name. user.db is created here;
 * the sessions live in the tables `tour` and `xp`. Ids grow with every insert (AUTOINCREMENT), so
 * the highest id is the latest row.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDatabase_Impl extends UserDatabase {
  // Null until the matching accessor first runs, like the four fields below; volatile so the
  // unlocked read in the accessor sees it.
  private volatile UserDao _userDao;

  private volatile TourSessionDao _tourSessionDao;

  private volatile DeviceInfoDao _deviceInfoDao;

  private volatile XPSessionDao _xPSessionDao;

  private volatile OrdersDao _ordersDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is compared with the version stored in the file; getAutoMigrations returns no
    // migrations for this database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT never reuses an id: with rows 1, 2 and 3, deleting 3 and inserting again
        // gives 4, not 3. sync_state is NOT NULL with no default, so every insert must supply it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `json_data` TEXT, `sync_state` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tour` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tour_id` INTEGER, `order_id` INTEGER, `json_data` TEXT, `sync_state` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `json_data` TEXT, `sync_state` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `xp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `xp_id` INTEGER, `tour_id` INTEGER, `tour_session_id` INTEGER, `json_data` TEXT, `sync_state` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `tour_id` INTEGER, `destination_id` INTEGER, `datetime` TEXT, `json_data` TEXT, `sync_state` INTEGER NOT NULL)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Same hash as the one passed to RoomOpenHelper below; the two must agree for Room's
        // identity check when the file is opened later.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a9e5c7d41b8f06e3d1c9a8b7f2e4d60')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS keeps a missing table from failing the drop; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `tour`");
        _db.execSQL("DROP TABLE IF EXISTS `device_info`");
        _db.execSQL("DROP TABLE IF EXISTS `xp`");
        _db.execSQL("DROP TABLE IF EXISTS `orders`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Setting mDatabase is what makes isOpen() true.
        mDatabase = _db;
        // Starts change tracking on the newly opened connection, after mDatabase is set.
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS content-sync triggers before a migration; none of these tables is an
        // FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Accepts any database as valid without reading it.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2a9e5c7d41b8f06e3d1c9a8b7f2e4d60", "2a9e5c7d41b8f06e3d1c9a8b7f2e4d60");
    // configuration.name picks the file, and the callback above runs when the file is created,
    // upgraded or opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match createAllTables, since observers are notified by table name; there are
    // no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user","tour","device_info","xp","orders");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE leaves the AUTOINCREMENT counters in sqlite_sequence as they were, so ids after a
      // clear continue from the old highest value.
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `tour`");
      _db.execSQL("DELETE FROM `device_info`");
      _db.execSQL("DELETE FROM `xp`");
      _db.execSQL("DELETE FROM `orders`");
      // Skipped if any DELETE throws, so endTransaction rolls all five deletes back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so an outer transaction held by the caller skips
      // it.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO's converter list, which Room checks against the converters it was given.
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TourSessionDao.class, TourSessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceInfoDao.class, DeviceInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(XPSessionDao.class, XPSessionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OrdersDao.class, OrdersDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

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
  public UserDao userDao() {
    // Double-checked locking, as in TourDatabase_Impl: the lock is taken only until the DAO
    // exists, and the inner test keeps it to one instance.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public TourSessionDao tourSessionDao() {
    if (_tourSessionDao != null) {
      return _tourSessionDao;
    } else {
      synchronized(this) {
        if(_tourSessionDao == null) {
          _tourSessionDao = new TourSessionDao_Impl(this);
        }
        return _tourSessionDao;
      }
    }
  }

  @Override
  public DeviceInfoDao deviceInfoDao() {
    if (_deviceInfoDao != null) {
      return _deviceInfoDao;
    } else {
      synchronized(this) {
        if(_deviceInfoDao == null) {
          _deviceInfoDao = new DeviceInfoDao_Impl(this);
        }
        return _deviceInfoDao;
      }
    }
  }

  @Override
  public XPSessionDao xpSessionDao() {
    if (_xPSessionDao != null) {
      return _xPSessionDao;
    } else {
      synchronized(this) {
        if(_xPSessionDao == null) {
          _xPSessionDao = new XPSessionDao_Impl(this);
        }
        return _xPSessionDao;
      }
    }
  }

  @Override
  public OrdersDao ordersDao() {
    if (_ordersDao != null) {
      return _ordersDao;
    } else {
      synchronized(this) {
        if(_ordersDao == null) {
          _ordersDao = new OrdersDao_Impl(this);
        }
        return _ordersDao;
      }
    }
  }
}
