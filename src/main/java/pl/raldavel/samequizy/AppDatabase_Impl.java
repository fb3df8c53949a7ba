/*
 * Room database implementation for four tables (HistoryEntry, ActivityEntry, TagsEntry,
 * HHistoryEntry) at schema version 3. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates, drops and validates these tables, and whose open callback stores the database and
 * starts invalidation tracking before user callbacks run. Each DAO getter builds its
 * implementation once and caches it through double-checked locking on a volatile field.
 * clearAllTables empties all four tables in one transaction and then compacts the file.
 */
package pl.raldavel.samequizy;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The fields are volatile so a DAO assigned inside the synchronized block is seen fully built by
  // threads that read it in the getters without taking the lock.
  private volatile HistoryDao _historyDao;
  private volatile ActivityDao _activityDao;
  private volatile TagsDao _tagsDao;
  private volatile HHistoryDao _hHistoryDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 3 given to the Delegate is the schema version. RoomOpenHelper compares it with the
    // version stored in the file to choose between creating the tables and migrating them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // HistoryEntry keys on the pair (seen_date, post_id), so a post can have one row per
        // seen_date and rows on several dates.
        db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryEntry` (`post_id` INTEGER NOT NULL, `seen_date` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`seen_date`, `post_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TagsEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tag` INTEGER NOT NULL)");
        // HHistoryEntry keys on post_id alone, so it holds at most one row per post.
        db.execSQL("CREATE TABLE IF NOT EXISTS `HHistoryEntry` (`post_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`post_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash is compared on each open with the hash passed to RoomOpenHelper
        // below. A mismatch means the file's schema differs from the schema this class expects.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3f1c5e2a9b7d4c6e8a0b1c2d3e4f5a6b')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `HistoryEntry`");
        db.execSQL("DROP TABLE IF EXISTS `ActivityEntry`");
        db.execSQL("DROP TABLE IF EXISTS `TagsEntry`");
        db.execSQL("DROP TABLE IF EXISTS `HHistoryEntry`");
        // mCallbacks is null when no callbacks were registered, hence the check before every loop
        // over it.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Listeners hear of the destructive migration only after all four tables are gone.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database reference and invalidation tracking are set up before user onOpen callbacks
        // run, so those callbacks see a fully prepared database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Room's FTS sync triggers are removed before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Column arguments are name, SQL type, not-null, position in the primary key (0 when not
        // in the key), default value and origin. Here seen_date is 1 and post_id is 2, matching
        // PRIMARY KEY(seen_date, post_id), and timestamp is 0.
        final HashMap<String, TableInfo.Column> _columnsHistoryEntry = new HashMap<String, TableInfo.Column>(3);
        _columnsHistoryEntry.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntry.put("seen_date", new TableInfo.Column("seen_date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryEntry.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoHistoryEntry = new TableInfo("HistoryEntry", _columnsHistoryEntry, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // TableInfo.read takes the real shape of the table from the file. Any difference in
        // columns, types, nullability, key order, foreign keys or indices makes equals fail.
        final TableInfo _existingHistoryEntry = TableInfo.read(db, "HistoryEntry");
        if (!_infoHistoryEntry.equals(_existingHistoryEntry)) {
          // Validation stops at the first table that does not match, so later tables are not
          // checked. The message lists both the expected and the found shape.
          return new RoomOpenHelper.ValidationResult(false, "HistoryEntry(pl.raldavel.samequizy.HistoryEntry).\n"
                  + " Expected:\n" + _infoHistoryEntry + "\n"
                  + " Found:\n" + _existingHistoryEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsActivityEntry = new HashMap<String, TableInfo.Column>(2);
        _columnsActivityEntry.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityEntry.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoActivityEntry = new TableInfo("ActivityEntry", _columnsActivityEntry, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingActivityEntry = TableInfo.read(db, "ActivityEntry");
        if (!_infoActivityEntry.equals(_existingActivityEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "ActivityEntry(pl.raldavel.samequizy.ActivityEntry).\n"
                  + " Expected:\n" + _infoActivityEntry + "\n"
                  + " Found:\n" + _existingActivityEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsTagsEntry = new HashMap<String, TableInfo.Column>(2);
        _columnsTagsEntry.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagsEntry.put("tag", new TableInfo.Column("tag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoTagsEntry = new TableInfo("TagsEntry", _columnsTagsEntry, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingTagsEntry = TableInfo.read(db, "TagsEntry");
        if (!_infoTagsEntry.equals(_existingTagsEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "TagsEntry(pl.raldavel.samequizy.TagsEntry).\n"
                  + " Expected:\n" + _infoTagsEntry + "\n"
                  + " Found:\n" + _existingTagsEntry);
        }
        final HashMap<String, TableInfo.Column> _columnsHHistoryEntry = new HashMap<String, TableInfo.Column>(2);
        _columnsHHistoryEntry.put("post_id", new TableInfo.Column("post_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHHistoryEntry.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoHHistoryEntry = new TableInfo("HHistoryEntry", _columnsHHistoryEntry, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingHHistoryEntry = TableInfo.read(db, "HHistoryEntry");
        if (!_infoHHistoryEntry.equals(_existingHHistoryEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "HHistoryEntry(pl.raldavel.samequizy.HHistoryEntry).\n"
                  + " Expected:\n" + _infoHHistoryEntry + "\n"
                  + " Found:\n" + _existingHHistoryEntry);
        }
        // This point is reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3f1c5e2a9b7d4c6e8a0b1c2d3e4f5a6b", "3f1c5e2a9b7d4c6e8a0b1c2d3e4f5a6b");
    // The helper is built for the file named in config and calls the callback above as the
    // database is created, upgraded or opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The maps are empty because there are no FTS shadow tables and no views, so only changes to
    // the four named tables notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HistoryEntry", "ActivityEntry", "TagsEntry", "HHistoryEntry");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread because it blocks on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so a failing statement leaves every table
      // unchanged.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `HistoryEntry`");
      _db.execSQL("DELETE FROM `ActivityEntry`");
      _db.execSQL("DELETE FROM `TagsEntry`");
      _db.execSQL("DELETE FROM `HHistoryEntry`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions into the main file
      // and VACUUM then shrinks it. VACUUM cannot run inside a transaction, so it is skipped while
      // a caller's outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO is mapped to the type converters its implementation reports that it needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HistoryDao.class, HistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActivityDao.class, ActivityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TagsDao.class, TagsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HHistoryDao.class, HHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so nothing here upgrades a file from an older schema
    // version.
    return new ArrayList<Migration>();
  }

  @Override
  public HistoryDao historyDao() {
    // The first read is taken without the lock. The second check inside synchronized stops two
    // threads from each creating a HistoryDao_Impl.
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public ActivityDao activityDao() {
    // The same double-checked pattern is used as in historyDao.
    if (_activityDao != null) {
      return _activityDao;
    } else {
      synchronized(this) {
        if(_activityDao == null) {
          _activityDao = new ActivityDao_Impl(this);
        }
        return _activityDao;
      }
    }
  }

  @Override
  public TagsDao tagsDao() {
    // The same double-checked pattern is used as in historyDao.
    if (_tagsDao != null) {
      return _tagsDao;
    } else {
      synchronized(this) {
        if(_tagsDao == null) {
          _tagsDao = new TagsDao_Impl(this);
        }
        return _tagsDao;
      }
    }
  }

  @Override
  public HHistoryDao hHistoryDao() {
    // The same double-checked pattern is used as in historyDao.
    if (_hHistoryDao != null) {
      return _hHistoryDao;
    } else {
      synchronized(this) {
        if(_hHistoryDao == null) {
          _hHistoryDao = new HHistoryDao_Impl(this);
        }
        return _hHistoryDao;
      }
    }
  }
}
