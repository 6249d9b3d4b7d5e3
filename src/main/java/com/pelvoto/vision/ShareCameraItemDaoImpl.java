package com.pelvoto.vision;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ShareCameraItemDaoImpl implements EventSink {
   private final RoomDatabase db;
   private final v0.g_2<ShareCameraItem> insertionAdapter;
   private final v0.f_2<ShareCameraItem> deletionAdapter;
   private final v0.m_2 deleteAllStatement;

   public ShareCameraItemDaoImpl(RoomDatabase database) {
      this.db = database;
      this.insertionAdapter = new v0.g_2<ShareCameraItem>(database) {
         @Override
         public void g(y0.k_2 statement, ShareCameraItem value) {
            // Binding indexes are 1-based and follow the column order in the INSERT text below.
            statement.q0(1, value.uid);
            // Null fields are bound as SQL NULL rather than passed as strings.
            if (value.getCameraId() == null) {
               statement.K(2);
            } else {
               statement.x(2, value.getCameraId());
            }

            if (value.getEmail() == null) {
               statement.K(3);
            } else {
               statement.x(3, value.getEmail());
            }

         }

         @Override
         public String d() {
            // A uid of 0 is bound as NULL through nullif, so an unsaved item gets a new row id,
            // while a nonzero uid that already exists aborts the insert.
            return "INSERT OR ABORT INTO `ShareCameraItem` (`uid`,`camera_id`,`email`) VALUES (nullif(?, 0),?,?)";
         }
      };
      this.deletionAdapter = new v0.f_2<ShareCameraItem>(database) {
         @Override
         public String d() {
            return "DELETE FROM `ShareCameraItem` WHERE `uid` = ?";
         }
      };
      this.deleteAllStatement = new v0.m_2(database) {
         @Override
         public String d() {
            return "DELETE FROM sharecameraitem";
         }
      };
   }

   /**
    * All items go in one transaction, so if one insert aborts none of them are kept.
    */
   @Override
   public void logEvents(ShareCameraItem... items) {
      db.d();
      db.e();

      try {
         insertionAdapter.h(items);
         db.A();
      } finally {
         // Ending without the success mark set rolls back, which covers a failed insert.
         db.i();
      }
   }

   /**
    * Deletes every row in one transaction; the compiled statement is handed back in finally even
    * when the delete throws.
    */
   @Override
   public void flush() {
      db.d();
      y0.k_2 stmt = deleteAllStatement.a();
      db.e();

      try {
         stmt.D();
         db.A();
      } finally {
         db.i();
         deleteAllStatement.f(stmt);
      }

   }

   @Override
   public List<ShareCameraItem> getAll() {
      // The query takes no bind arguments, hence the count of 0.
      final v0.l_2 _statement = v0.l_2.n("SELECT * FROM sharecameraitem", 0);
      db.d();
      Cursor _cursor = x0.c_2.b(db, _statement, false, null);

      List<ShareCameraItem> _result;
      try {
         int _cursorIndexOfUid = x0.b_2.e(_cursor, "uid");
         int _cursorIndexOfCameraId = x0.b_2.e(_cursor, "camera_id");
         int _cursorIndexOfEmail = x0.b_2.e(_cursor, "email");
         _result = new ArrayList<>(_cursor.getCount());

         while (_cursor.moveToNext()) {
            String _tmpCameraId;
            if (_cursor.isNull(_cursorIndexOfCameraId)) {
               _tmpCameraId = null;
            } else {
               _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
            }

            String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
               _tmpEmail = null;
            } else {
               _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }

            // The constructor takes email first and camera id second, the reverse of the column
            // order.
            ShareCameraItem _item = new ShareCameraItem(_tmpEmail, _tmpCameraId);
            _item.uid = _cursor.getInt(_cursorIndexOfUid);
            _result.add(_item);
         }
      } finally {
         // The cursor is closed and the statement released even if reading a row throws.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
