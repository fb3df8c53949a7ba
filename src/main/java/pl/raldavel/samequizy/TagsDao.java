/*
 * Room data access for the table of recorded tag ids: bulk insert, clearing the table, and
 * frequency queries. The ranking queries skip a fixed set of tag ids, count the rows for each
 * remaining tag, and return the top one or the top three.
 */
package pl.raldavel.samequizy;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TagsDao {

    @Insert
    void insert(TagsEntry... tagsEntries);

    @Query("DELETE FROM TagsEntry")
    void nukeTable();

    @Query("select tag from TagsEntry where tag not in(204,347,1223,19450,180216,160,298,146400,32429) group by tag order by COUNT(*) desc limit 1")
    Integer getMostCommonTag();

    @Query("select tag from TagsEntry where tag not in(204,347,1223,19450,180216,160,298,146400,32429) group by tag order by COUNT(*) desc limit 3")
    List<Integer> getMostCommonTags();

    @Query("select count(*) from TagsEntry where tag = 32429")
    Integer getStoryCount();
}
