/*
 * Pins Utils' day arithmetic: daysBetween counts only complete 24-hour spans, while numberOfDays
 * counts a started day as a whole one.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void daysBetweenCountsWholeDaysElapsed() {
        long start = 1_700_000_000_000L;
        assertEquals(0, Utils.daysBetween(start, start + DAY - 1));
        assertEquals(1, Utils.daysBetween(start, start + DAY));
        // 8 days and 5 ms still give 8, as the extra milliseconds do not complete a ninth day.
        assertEquals(8, Utils.daysBetween(start, start + 8 * DAY + 5));
    }

    @Test
    public void numberOfDaysCountsAStartedDayAsOne() {
        long now = 1_700_000_000_000L;
        assertEquals(1, Utils.numberOfDays(now + DAY, now));
        assertEquals(2, Utils.numberOfDays(now + DAY + 1, now));
        assertEquals(0, Utils.numberOfDays(now - 1, now));
    }
}
