/*
 * Starts the application under Robolectric and checks what its onCreate leaves behind: a usable
 * database, an alarm whose PendingIntent starts the CheckRecentRun service, and, for an install
 * holding a version-1 database, a migration that keeps the history.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** An install that still has a version-1 database when the app starts. */
    public static class OldInstallApp extends MyApp {
        @Override
        public void onCreate() {
            // Written with plain SQLite before super.onCreate so the app finds the old file at
            // schema version 1 when it opens its database.
            SQLiteDatabase raw = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("sq-database"), null);
            raw.execSQL("CREATE TABLE HistoryEntry (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, post_id INTEGER NOT NULL, timestamp INTEGER NOT NULL)");
            // Post 5 is seen twice on the same day and post 7 later; the timestamps are in
            // seconds.
            raw.execSQL("INSERT INTO HistoryEntry (post_id, timestamp) VALUES (5, 86400), (5, 86500), (7, 200000)");
            raw.setVersion(1);
            raw.close();
            super.onCreate();
        }
    }

    @Test
    public void startOpensDatabaseAndSetsReminderServiceAlarm() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDb().activityDao());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, as the alarm is not in place as soon as the application
        // object exists.
        while (alarms.getScheduledAlarms().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        ShadowPendingIntent operation = shadowOf(alarms.getScheduledAlarms().get(0).operation);
        assertTrue(operation.isServiceIntent());
        assertEquals(CheckRecentRun.class.getName(), operation.getSavedIntent().getComponent().getClassName());
    }

    @Test
    @Config(application = OldInstallApp.class)
    public void versionOneDatabaseMigratesKeepingHistory() {
        AppDatabase db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
        List<HistoryEntry> history = db.historyDao().getHistory(0);
        // The two rows of post 5 become one, and the newest comes first: post 7 (200000), then
        // post 5.
        assertEquals(2, history.size());
        assertEquals(7, history.get(0).post_id);
        // 86400 s after the epoch is the start of 1970-01-02, so the migrated row keeps its day as
        // a date string.
        assertEquals("1970-01-02", history.get(1).seen_date);
        assertEquals(2, db.hHistoryDao().getHistory().size());
        // The tags table exists after the migration and accepts rows.
        db.tagsDao().insert(new TagsEntry(3));
        assertEquals(Integer.valueOf(3), db.tagsDao().getMostCommonTag());
    }
}
