/*
 * Room's implementation of ActivityDao over one RoomDatabase. Insert and delete each run inside
 * their own transaction, and the hour query reads the first column of the first row. Prepared
 * statements are acquired and released around each call so they can be reused.
 */
package pl.raldavel.samequizy;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ActivityDao_Impl implements ActivityDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ActivityEntry> __insertionAdapterOfActivityEntry;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public ActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActivityEntry = new EntityInsertionAdapter<ActivityEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `ActivityEntry` (`id`,`timestamp`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityEntry value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timestamp);
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ActivityEntry";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ActivityEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfActivityEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, so the shared statement is returned even if the
      // delete throws.
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public String getMostCommonActivityHour() {
    final String _sql = "select strftime('%H', datetime(timestamp, 'unixepoch', 'localtime')) as hr from ActivityEntry group by hr order by COUNT(*) desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // With no rows, as on an empty table, the result is null rather than an exception.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query object are released whether or not reading succeeds.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, since both columns are plain numbers.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
