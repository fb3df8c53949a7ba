/*
 * Checks that the reminder service, once its last run is old enough, asks the server for a
 * reminder built from the stored tags and history. It seeds tag and history rows and a lastRun two
 * days back, turns on verbose Ion logging, creates CheckRecentRun, and then scans the log for a
 * successful connection to the expected request.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.ion.Ion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    @Test
    public void dueReminderAsksTheServerWithHistoryAndTopTags() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Tag 10 goes in twice and 11 and 32429 once each; the expected request carries only 10
        // and 11.
        app.getDb().tagsDao().insert(new TagsEntry(10), new TagsEntry(10), new TagsEntry(11), new TagsEntry(32429));
        app.getDb().hHistoryDao().insert(new HHistoryEntry(101));
        app.getSharedPreferences("sameQuizy", Context.MODE_PRIVATE).edit()
                .putLong("lastRun", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L).commit();
        // The request's URL is seen only through Ion's log, so verbose logging under the ION tag
        // is what the test watches.
        Ion.getDefault(app).configure().setLogging("ION", Log.VERBOSE);

        Robolectric.buildService(CheckRecentRun.class).create();

        // The logged URL must match exactly, including the order of query parameters and deviceId
        // written as null.
        String request = "https://reminders.example/wp-json/sq/v1/reminder?tags=10,11&history=101&deviceId=null&includeStories=1";
        boolean answered = false;
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, idling the main looper so callbacks run, and rescans every
        // ION log line on each pass.
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ION")) {
                // Each message has a prefix ending in ") ", so the comparison starts just after
                // it; if ") " is missing, indexOf gives -1 and the offset becomes 1.
                answered |= item.msg.startsWith(request + ": Connection successful", item.msg.indexOf(") ") + 2);
            }
        }
        assertTrue(answered);
    }
}
