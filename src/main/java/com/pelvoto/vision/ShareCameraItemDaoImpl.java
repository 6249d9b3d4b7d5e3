/*
 * Room-style data access for ShareCameraItem rows with uid, camera_id and email columns, exposed
 * through EventSink. Inserts go through an insertion adapter and deleteAll through a reusable
 * shared statement, each inside its own transaction. getAll runs a plain query and maps every
 * cursor row back into a ShareCameraItem, carrying nullable strings through as null.
 */
package com.pelvoto.vision;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ShareCameraItemDaoImpl implements EventSink {
   private final RoomDatabase db;
   private final EntityInsertionAdapter<ShareCameraItem> insertionAdapter;
   private final EntityDeletionOrUpdateAdapter<ShareCameraItem> deletionAdapter;
   /**
    * Compiled once and reused across deleteAll calls through acquire and release.
    */
   private final SharedSQLiteStatement deleteAllStatement;

   public ShareCameraItemDaoImpl(RoomDatabase database) {
      this.db = database;
      // Binds uid to the first placeholder, then camera_id and email; a null string is bound as
      // SQL NULL instead of calling bindString.
      this.insertionAdapter = new EntityInsertionAdapter<ShareCameraItem>(database) {
         @Override
         public void bind(SupportSQLiteStatement statement, ShareCameraItem value) {
            statement.bindLong(1, value.uid);
            if (value.getCameraId() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.getCameraId());
            }

            if (value.getEmail() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, value.getEmail());
            }

         }

         @Override
         public String createQuery() {
            // nullif turns a uid of 0 into NULL. OR ABORT makes a constraint violation abort the
            // statement and throw.
            return "INSERT OR ABORT INTO `ShareCameraItem` (`uid`,`camera_id`,`email`) VALUES (nullif(?, 0),?,?)";
         }
      };
      // Rows are matched only by uid; the other fields of the item are ignored.
      this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ShareCameraItem>(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM `ShareCameraItem` WHERE `uid` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, ShareCameraItem value) {
            statement.bindLong(1, value.uid);
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM sharecameraitem";
         }
      };
   }

   @Override
   public void insert(ShareCameraItem... items) {
      // Room's check that this blocking call is not made inside a suspending transaction.
      db.assertNotSuspendingTransaction();
      // All items go in one transaction: if any insert throws, setTransactionSuccessful is skipped
      // and endTransaction rolls the whole batch back.
      db.beginTransaction();

      try {
         insertionAdapter.insert(items);
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   @Override
   public void deleteAll() {
      db.assertNotSuspendingTransaction();
      // The statement is acquired before the transaction and released in finally, so it returns to
      // the shared pool even when the delete fails.
      SupportSQLiteStatement stmt = deleteAllStatement.acquire();
      db.beginTransaction();

      try {
         stmt.executeUpdateDelete();
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
         deleteAllStatement.release(stmt);
      }

   }

   @Override
   public List<ShareCameraItem> getAll() {
      // The query takes 0 bind arguments; the RoomSQLiteQuery is pooled and must be released
      // afterwards.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM sharecameraitem", 0);
      db.assertNotSuspendingTransaction();
      // Runs without copying the cursor and with no cancellation signal.
      Cursor _cursor = DBUtil.query(db, _statement, false, null);

      List<ShareCameraItem> _result;
      try {
         // Each lookup throws if the column is missing, so a schema mismatch fails before any row
         // is read.
         int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
         int _cursorIndexOfCameraId = CursorUtil.getColumnIndexOrThrow(_cursor, "camera_id");
         int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
         // Sized from the row count; an empty table yields an empty list, not null.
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
            // order read above.
            ShareCameraItem _item = new ShareCameraItem(_tmpEmail, _tmpCameraId);
            // uid is not a constructor argument, so it is set after construction.
            _item.uid = _cursor.getInt(_cursorIndexOfUid);
            _result.add(_item);
         }
      } finally {
         // Runs on success or failure, closing the cursor and returning the query to its pool.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   /**
    * Reports no type converters.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
