/*
 * Room database at schema version 3 over four entity tables, with one DAO per table. Two
 * hand-written migrations bring older schemas up to this version: 1 to 2 rebuilds HistoryEntry,
 * and 2 to 3 adds the newer tables. Room applies them only when they are passed to the database
 * builder.
 */
package pl.raldavel.samequizy;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {HistoryEntry.class, ActivityEntry.class, TagsEntry.class, HHistoryEntry.class}, version = 3)
public abstract class AppDatabase extends RoomDatabase {
    public abstract HistoryDao historyDao();
    public abstract ActivityDao activityDao();
    public abstract TagsDao tagsDao();
    public abstract HHistoryDao hHistoryDao();

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite cannot change a primary key in place, so the table is rebuilt: copied into a
            // new table, the old one dropped, and the new one renamed. seen_date is the UTC day of
            // the Unix timestamp (86400 becomes 1970-01-02). The key (seen_date, post_id) allows
            // one row per post per day, and INSERT OR IGNORE drops any duplicates after the first
            // copied.
            database.execSQL("CREATE TABLE IF NOT EXISTS `HistoryEntry_new` (`post_id` INTEGER NOT NULL, `seen_date` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`seen_date`, `post_id`))");
            database.execSQL("INSERT OR IGNORE INTO HistoryEntry_new (post_id, timestamp, seen_date) SELECT post_id, timestamp, strftime('%Y-%m-%d', datetime(timestamp, 'unixepoch')) FROM HistoryEntry");
            database.execSQL("DROP TABLE HistoryEntry");
            database.execSQL("ALTER TABLE HistoryEntry_new RENAME TO HistoryEntry");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `ActivityEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `TagsEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tag` INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `HHistoryEntry` (`post_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`post_id`))");
            // GROUP BY keeps one row per post_id; the query does not fix which of a post's
            // timestamps is copied.
            database.execSQL("INSERT OR IGNORE INTO HHistoryEntry (post_id, timestamp) SELECT DISTINCT post_id, timestamp FROM HistoryEntry GROUP BY post_id");
        }
    };
}
