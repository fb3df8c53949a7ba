package pl.raldavel.samequizy;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One row per post and day it was seen. seen_date is the UTC day, as MIGRATION_1_2 computes it.
 */
@Entity(primaryKeys = {"seen_date", "post_id"})
public class HistoryEntry {
    public int post_id;
    @NonNull
    public String seen_date;
    public long timestamp;

    public HistoryEntry() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        seen_date = format.format(new Date());
    }
}
