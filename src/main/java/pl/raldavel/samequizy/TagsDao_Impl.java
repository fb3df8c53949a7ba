/*
 * Implements each TagsDao method on a RoomDatabase. Writes run inside a transaction that commits
 * only if no exception is thrown. Reads run a pooled query whose cursor and statement are released
 * in finally blocks. The insertion adapter and the delete statement are built once in the
 * constructor and reused on every call.
 */
package pl.raldavel.samequizy;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TagsDao_Impl implements TagsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TagsEntry> __insertionAdapterOfTagsEntry;

  private final SharedSQLiteStatement __preparedStmtOfNukeTable;

  public TagsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTagsEntry = new EntityInsertionAdapter<TagsEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0, the value a new TagsEntry carries, into NULL so SQLite assigns
        // the next rowid; OR ABORT makes an id that already exists throw.
        return "INSERT OR ABORT INTO `TagsEntry` (`id`,`tag`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TagsEntry value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.tag);
      }
    };
    this.__preparedStmtOfNukeTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TagsEntry";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TagsEntry... tagsEntries) {
    __db.assertNotSuspendingTransaction();
    // The whole varargs batch is one transaction: if any row fails, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTagsEntry.insert(tagsEntries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeTable() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after it ends, so it
    // returns for reuse even when the delete throws.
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
  public Integer getMostCommonTag() {
    final String _sql = "select tag from TagsEntry where tag not in(204,347,1223,19450,180216,160,298,146400,32429) group by tag order by COUNT(*) desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // No row, which happens when the table is empty or every stored tag is in the excluded list,
      // gives null rather than 0.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Integer> getMostCommonTags() {
    final String _sql = "select tag from TagsEntry where tag not in(204,347,1223,19450,180216,160,298,146400,32429) group by tag order by COUNT(*) desc limit 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the cursor's row count, which the limit keeps at 3 or fewer; an empty result
      // gives an empty list, not null.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer getStoryCount() {
    final String _sql = "select count(*) from TagsEntry where tag = 32429";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // count(*) always yields exactly one row, so this returns 0 for an empty table and the null
      // branches are not reached.
      if(_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because the entity has only int columns, which need no type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
