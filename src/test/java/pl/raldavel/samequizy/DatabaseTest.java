/*
 * Exercises the DAOs of the application's AppDatabase directly: activity hours, tag counts and the
 * paged viewing history.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private AppDatabase db;

    @Before
    public void setUp() {
        db = ((MyApp) RuntimeEnvironment.getApplication()).getDb();
    }

    @Test
    public void mostCommonActivityHour() {
        assertNull(db.activityDao().getMostCommonActivityHour());
        // Seconds since the epoch; the first two entries share an hour and the third is five hours
        // later, so the first hour wins, formatted as two digits in the default time zone.
        long nine = 1700000000L;
        db.activityDao().insert(new ActivityEntry(nine));
        db.activityDao().insert(new ActivityEntry(nine + 60));
        db.activityDao().insert(new ActivityEntry(nine + 5 * 3600));
        assertEquals(new SimpleDateFormat("HH").format(nine * 1000), db.activityDao().getMostCommonActivityHour());
    }

    @Test
    public void mostCommonTagsLeaveOutExcludedIdsAndStoriesAreCounted() {
        assertNull(db.tagsDao().getMostCommonTag());
        // 204 and 32429 are the most frequent yet left out of the ranking; 11 (three times) beats
        // 10 (twice) and 12 (once), and the four 32429 rows make the story count.
        for (int tag : new int[]{204, 204, 204, 32429, 32429, 32429, 32429, 10, 10, 11, 11, 11, 12}) {
            db.tagsDao().insert(new TagsEntry(tag));
        }
        assertEquals(Integer.valueOf(11), db.tagsDao().getMostCommonTag());
        assertEquals(Arrays.asList(11, 10, 12), db.tagsDao().getMostCommonTags());
        assertEquals(Integer.valueOf(4), db.tagsDao().getStoryCount());
    }

    @Test
    public void historyPagesNewestFirstAndAPostSeenAgainReplacesItsRow() {
        for (int i = 1; i <= 25; i++) {
            HistoryEntry h = new HistoryEntry();
            h.post_id = i;
            h.timestamp = 1000 + i;
            db.historyDao().insert(h);
            db.hHistoryDao().insert(new HHistoryEntry(i));
        }
        HistoryEntry again = new HistoryEntry();
        again.post_id = 3;
        again.timestamp = 5000;
        // A second entry for post 3 replaces its row instead of adding one, moving it to the front
        // with timestamp 5000.
        db.historyDao().insert(again);
        db.hHistoryDao().insert(new HHistoryEntry(3));

        // Pages hold 20 rows, newest first; offset 20 returns the remaining 5.
        List<HistoryEntry> first = db.historyDao().getHistory(0);
        assertEquals(20, first.size());
        assertEquals(3, first.get(0).post_id);
        assertEquals(25, first.get(1).post_id);
        assertEquals(5, db.historyDao().getHistory(20).size());
        assertEquals(25, db.hHistoryDao().getHistory().size());

        db.historyDao().nukeTable();
        assertEquals(0, db.historyDao().getHistory(0).size());
    }
}
