/*
 * Implements HistoryDao over a RoomDatabase with three parts: a prepared INSERT OR REPLACE keyed
 * on day and post, a shared DELETE statement that empties the table, and a paged query. Because
 * the key is seen_date plus post_id, seeing a post twice on one day replaces that row's timestamp,
 * while a new day adds a row. Each write runs in its own transaction, and reads map cursor rows
 * into HistoryEntry objects.
 */
package pl.raldavel.samequizy;

import android.database.Cursor;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryDao_Impl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfHistoryEntry;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HistoryEntry` (`post_id`,`seen_date`,`timestamp`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
        // Bind indexes follow the column order in createQuery: post_id, seen_date, timestamp.
        // bindString needs a non-null seen_date, which the HistoryEntry constructor supplies.
        stmt.bindLong(1, value.post_id);
        stmt.bindString(2, value.seen_date);
        stmt.bindLong(3, value.timestamp);
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM HistoryEntry";
        return _query;
      }
    };
  }

  @Override
  public void insert(final HistoryEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, so the next
    // nukeTable call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeTable.release(_stmt);
    }
  }

  @Override
  public List<HistoryEntry> getHistory(final int offset) {
    final String _sql = "SELECT * FROM HistoryEntry ORDER BY timestamp DESC LIMIT 20 OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // offset counts rows, so page n starts at offset 20 * n; for example, offset 40 returns rows
    // 41 to 60 by descending timestamp.
    _statement.bindLong(1, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_id");
      final int _cursorIndexOfSeenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_date");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The constructor sets seen_date to today's UTC date; the next lines replace it and the
        // other fields with the stored values.
        final HistoryEntry _item = new HistoryEntry();
        _item.post_id = _cursor.getInt(_cursorIndexOfPostId);
        _item.seen_date = _cursor.getString(_cursorIndexOfSeenDate);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
