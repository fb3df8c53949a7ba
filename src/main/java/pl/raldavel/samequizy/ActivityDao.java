/*
 * Room DAO storing activity timestamps and reporting the local hour that has the most entries.
 */
package pl.raldavel.samequizy;

import static androidx.room.OnConflictStrategy.IGNORE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface ActivityDao {
    @Insert(onConflict = IGNORE)
    void insert(ActivityEntry entry);

    @Query("DELETE FROM ActivityEntry")
    void nukeTable();

    /**
     * Returns a two-digit hour such as "21", or null when the table is empty.
     */
    @Query("select strftime('%H', datetime(timestamp, 'unixepoch', 'localtime')) as hr from ActivityEntry group by hr order by COUNT(*) desc limit 1")
    String getMostCommonActivityHour();
}
