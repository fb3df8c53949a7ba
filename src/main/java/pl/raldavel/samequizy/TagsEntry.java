/*
 * Room entity storing one tag id per row; id stays 0 until insertion lets SQLite assign it.
 */
package pl.raldavel.samequizy;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class TagsEntry {
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "tag")
    public int tag;

    public TagsEntry(int tag) {
        this.tag = tag;
    }
}
