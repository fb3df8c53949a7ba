/*
 * Implements HHistoryDao over a RoomDatabase with a prepared INSERT OR REPLACE adapter and a plain
 * query. Inserting an entry whose post_id already exists overwrites its timestamp, so each post
 * keeps one row. Reads map each cursor row back into an HHistoryEntry.
 */
package pl.raldavel.samequizy;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HHistoryDao_Impl implements HHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HHistoryEntry> __insertionAdapterOfHHistoryEntry;

  public HHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the insert once and binds post_id and then timestamp to the two
    // placeholders, in column order.
    this.__insertionAdapterOfHHistoryEntry = new EntityInsertionAdapter<HHistoryEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HHistoryEntry` (`post_id`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HHistoryEntry value) {
        stmt.bindLong(1, value.post_id);
        stmt.bindLong(2, value.timestamp);
      }
    };
  }

  @Override
  public void insert(final HHistoryEntry entry) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction. If the insert throws before
    // setTransactionSuccessful, endTransaction in finally rolls it back, so no partial write is
    // kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfHHistoryEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HHistoryEntry> getHistory() {
    final String _sql = "SELECT * FROM HHistoryEntry ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<HHistoryEntry> _result = new ArrayList<HHistoryEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The constructor stamps the current time, which the next line overwrites with the stored
        // timestamp.
        final HHistoryEntry _item = new HHistoryEntry(_cursor.getInt(_cursorIndexOfPostId));
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
