/*
 * Room row for one activity event; the DAO's hour query reads timestamp as Unix seconds.
 */
package pl.raldavel.samequizy;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ActivityEntry {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public long timestamp;

    public ActivityEntry(long timestamp) {
        this.timestamp = timestamp;
    }
}
