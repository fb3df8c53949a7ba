package pl.raldavel.samequizy;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row per post ever seen, with the Unix-seconds time it was last seen.
 */
@Entity
public class HHistoryEntry {
    @PrimaryKey
    public int post_id;
    public long timestamp;

    public HHistoryEntry(int post_id) {
        this.post_id = post_id;
        this.timestamp = System.currentTimeMillis() / 1000;
    }
}
