/*
 * Checks when the CheckRecentRun service sends an inactivity reminder, by writing lastRun and
 * lastNotify into the app's preferences and creating the service, whose onCreate runs the check.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckRecentRunTest {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Runs the service once; true when it sent a reminder (it then stores lastNotify). */
    private boolean remindsAfter(int daysInactive, Integer daysSinceLastNotify) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Preferences are cleared on each call so one case cannot leak into the next; days become
        // epoch millis counted back from now.
        SharedPreferences.Editor editor = prefs.edit().clear().putLong("lastRun", now - daysInactive * DAY);
        if (daysSinceLastNotify != null) editor.putLong("lastNotify", now - daysSinceLastNotify * DAY);
        editor.commit();
        // -1 stands for no stored value; a sent reminder shows as a changed lastNotify.
        long before = prefs.getLong("lastNotify", -1);
        Robolectric.buildService(CheckRecentRun.class).create();
        return prefs.getLong("lastNotify", -1) != before;
    }

    @Test
    public void remindsOnDaysTwoSevenAndTwentyEightWhenRarelyNotified() {
        // Without a recent reminder only days 2, 7 and 28 of inactivity trigger one; days 3 and 5
        // do not.
        assertEquals(true, remindsAfter(2, null));
        assertEquals(false, remindsAfter(3, null));
        assertEquals(false, remindsAfter(5, null));
        assertEquals(true, remindsAfter(7, null));
        assertEquals(true, remindsAfter(28, null));
    }

    @Test
    public void remindsOnDaysFiveAndTenAfterARecentReminder() {
        // A reminder sent a day ago shifts the schedule: day 2 stays quiet, while day 5, and day
        // 10 with the last reminder six days back, trigger one.
        assertEquals(false, remindsAfter(2, 1));
        assertEquals(true, remindsAfter(5, 1));
        assertEquals(true, remindsAfter(10, 6));
    }

    @Test
    public void noReminderWhenSwitchedOff() {
        // The switch is stored first and lastRun is written without clearing, so the switch still
        // holds when the service runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE)
                .edit().putBoolean("notify_polecane", false).commit();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        prefs.edit().putLong("lastRun", System.currentTimeMillis() - 2 * DAY).commit();
        Robolectric.buildService(CheckRecentRun.class).create();
        assertEquals(-1, prefs.getLong("lastNotify", -1));
    }
}
