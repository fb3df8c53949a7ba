package pl.raldavel.samequizy;

import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface HistoryDao {
    /**
     * A post seen again on the same day replaces that day's row.
     */
    @Insert(onConflict = REPLACE)
    void insert(HistoryEntry entry);

    @Query("DELETE FROM HistoryEntry")
    void nukeTable();

    /**
     * Pages of 20, newest first; offset counts rows.
     */
    @Query("SELECT * FROM HistoryEntry ORDER BY timestamp DESC LIMIT 20 OFFSET :offset")
    List<HistoryEntry> getHistory(int offset);
}
