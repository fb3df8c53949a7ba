/*
 * Room interface for the per-post history. insert replaces any row with the same post_id, and
 * getHistory lists every row, most recently seen first.
 */
package pl.raldavel.samequizy;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HHistoryDao {
    @Insert(onConflict = REPLACE)
    void insert(HHistoryEntry entry);

    @Query("SELECT * FROM HHistoryEntry ORDER BY timestamp DESC")
    List<HHistoryEntry> getHistory();
}
