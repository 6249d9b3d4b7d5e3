package com.pelvoto.vision;

import androidx.room.g0_2;
import androidx.room.h_2;
import androidx.room.n_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import x0.c_2;
import x0.f_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShareCameraItemDatabase_Impl extends ShareCameraItemDatabase {
  private volatile EventSink _eventSink;

  @Override
  protected y0.h_2 h(h_2 config) {
    // Schema version is 3; the two hashes passed at the end must match the stored identity hash or
    // opening fails validation.
    final g0_2 _openCallback = new g0_2(config, new g0_2.a_2(3) {
      @Override
      public void a(y0.g_2 db) {
        db.w("CREATE TABLE IF NOT EXISTS `ShareCameraItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `camera_id` TEXT, `email` TEXT)");
        db.w("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's master table under id 42 so later opens can
        // detect schema changes.
        db.w("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '106c21ffd4f0207cf443e8fda74b8b03')");
      }

      @Override
      public void b(y0.g_2 db) {
        // Destructive path: the table and all shared-camera rows are dropped before the registered
        // callbacks are told.
        db.w("DROP TABLE IF EXISTS `ShareCameraItem`");
        if (ShareCameraItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.h.get(_i).b(db);
          }
        }
      }

      @Override
      protected void c(y0.g_2 db) {
        if (ShareCameraItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.h.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(y0.g_2 db) {
        // The open database is stored before the registered callbacks run, so they see a ready
        // instance.
        ShareCameraItemDatabase_Impl.this.a = db;
        ShareCameraItemDatabase_Impl.this.t(db);
        if (ShareCameraItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ShareCameraItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ShareCameraItemDatabase_Impl.this.h.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(y0.g_2 db) {
      }

      @Override
      public void f(y0.g_2 db) {
        // Runs before migrations; the c_2.a helper receives the db at that point.
        c_2.a(db);
      }

      @Override
      protected g0_2.b_2 g(y0.g_2 db) {
        final HashMap<String, f_2.a_2> _columnsShareCameraItem = new HashMap<String, f_2.a_2>(3);
        _columnsShareCameraItem.put("uid", new f_2.a_2("uid", "INTEGER", true, 1, null, 1));
        _columnsShareCameraItem.put("camera_id", new f_2.a_2("camera_id", "TEXT", false, 0, null, 1));
        _columnsShareCameraItem.put("email", new f_2.a_2("email", "TEXT", false, 0, null, 1));
        final HashSet<f_2.b_2> _foreignKeysShareCameraItem = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesShareCameraItem = new HashSet<f_2.d_2>(0);
        final f_2 _infoShareCameraItem = new f_2("ShareCameraItem", _columnsShareCameraItem, _foreignKeysShareCameraItem, _indicesShareCameraItem);
        final f_2 _existingShareCameraItem = f_2.a(db, "ShareCameraItem");
        // Compares the expected columns of ShareCameraItem, with uid as the only primary-key
        // column and no foreign keys or indices, against the table on disk; any difference fails
        // validation with both layouts in the message.
        if (! _infoShareCameraItem.equals(_existingShareCameraItem)) {
          return new g0_2.b_2(false, "ShareCameraItem(com.pelvoto.vision.ShareCameraItem).\n"
                  + " Expected:\n" + _infoShareCameraItem + "\n"
                  + " Found:\n" + _existingShareCameraItem);
        }
        return new g0_2.b_2(true, null);
      }
    }, "106c21ffd4f0207cf443e8fda74b8b03", "0e9265b2f45d6f85340570f03dcf049e");
    final y0.h_2.b_2 _sqliteConfig = y0.h_2.b_2.a(config.b)
        .c(config.c)
        .b(_openCallback)
        .a();
    final y0.h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected n_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new n_2(this, _shadowTablesMap, _viewTables, "ShareCameraItem");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> o() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventSink.class, ShareCameraItemDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public List<w0.b_2> j(
      final Map<Class<? extends w0.a_2>, w0.a_2> autoMigrationSpecsMap) {
    // No automatic migrations are declared.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends w0.a_2>> n() {
    final HashSet<Class<? extends w0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends w0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public EventSink cameraItemDao() {
    // Double-checked lazy creation; the volatile field makes the unsynchronized first read see a
    // fully built DAO.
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
