/*
 * Implements ShareCameraItemDatabase for Room. createOpenHelper supplies the callbacks Room runs
 * while opening the SQLite file. These create the ShareCameraItem table, drop it on destructive
 * migration, check on open that the stored table matches the expected columns, and wire the
 * invalidation tracker to the opened database. The EventSink accessor creates one
 * ShareCameraItemDaoImpl on first use and returns it afterwards, and clearAllTables goes through
 * that object.
 */
package com.pelvoto.vision;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShareCameraItemDatabase_Impl extends ShareCameraItemDatabase {
  // Volatile so the double-checked lock in cameraItemDao publishes a fully built object to other
  // threads.
  private volatile EventSink _eventSink;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 3 is the schema version Room compares with the stored database version to decide whether to
    // create, migrate or simply open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `ShareCameraItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `camera_id` TEXT, `email` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 row holds the identity hash; it must equal the first hash given to
        // RoomOpenHelper below, which Room checks when the database is opened.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '106c21ffd4f0207cf443e8fda74b8b03')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the one table is dropped; registered callbacks are then told that a destructive
        // migration happened.
        db.execSQL("DROP TABLE IF EXISTS `ShareCameraItem`");
        if (ShareCameraItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (ShareCameraItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database is stored and the invalidation tracker set up before user callbacks run, so
        // those callbacks see a ready database.
        ShareCameraItemDatabase_Impl.this.mDatabase = db;
        ShareCameraItemDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (ShareCameraItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before migrations; the DBUtil helper receives the db at that point.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Expected columns mirror the CREATE TABLE statement: uid is not null and the first
        // primary-key column, while camera_id and email are nullable and outside the key.
        final HashMap<String, TableInfo.Column> _columnsShareCameraItem = new HashMap<String, TableInfo.Column>(3);
        _columnsShareCameraItem.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsShareCameraItem.put("camera_id", new TableInfo.Column("camera_id", "TEXT", false, 0, null, 1));
        _columnsShareCameraItem.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShareCameraItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShareCameraItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShareCameraItem = new TableInfo("ShareCameraItem", _columnsShareCameraItem, _foreignKeysShareCameraItem, _indicesShareCameraItem);
        final TableInfo _existingShareCameraItem = TableInfo.read(db, "ShareCameraItem");
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // lists the expected and found table so the mismatch can be read from the error.
        if (! _infoShareCameraItem.equals(_existingShareCameraItem)) {
          return new RoomOpenHelper.ValidationResult(false, "ShareCameraItem(com.pelvoto.vision.ShareCameraItem).\n"
                  + " Expected:\n" + _infoShareCameraItem + "\n"
                  + " Found:\n" + _existingShareCameraItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "106c21ffd4f0207cf443e8fda74b8b03", "0e9265b2f45d6f85340570f03dcf049e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The configured factory chooses the concrete SQLite helper; the database file name comes from
    // config.name.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow or view tables, only changes to ShareCameraItem are reported to observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ShareCameraItem");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The type converters required by the DAO are the ones ShareCameraItemDaoImpl reports.
    _typeConvertersMap.put(EventSink.class, ShareCameraItemDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // This database declares no automatic migrations and needs no specs for them.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public void clearAllTables() {
    // Clearing is delegated to the DAO's deleteAll, which obtains or creates the shared DAO first.
    cameraItemDao().deleteAll();
  }

  @Override
  public EventSink cameraItemDao() {
    // Double-checked locking: the unsynchronised read serves the common case, and the second check
    // inside the lock keeps two threads from both creating a DAO.
    if (_eventSink != null) {
      return _eventSink;
    } else {
      synchronized(this) {
        if(_eventSink == null) {
          _eventSink = new ShareCameraItemDaoImpl(this);
        }
        return _eventSink;
      }
    }
  }
}
