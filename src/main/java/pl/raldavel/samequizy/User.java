/*
 * Holds a user profile as Gson fills it from the server, with getters mapping the snake_case JSON
 * fields to camel-case names. Counts such as supers, followers and rank_pos are boxed, so a field
 * missing from the JSON stays null, while a missing plain boolean reads as false. A few setters
 * let the app change the unread counts and the followed and faved flags locally, without a new
 * request.
 */
package pl.raldavel.samequizy;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a user (users/me, sq/v1/users/&lt;id&gt;), kept as JSON in pref "userData". A WP
 * error body parsed as User leaves only message set.
 */
public class User {

    private Integer id;
    private String name;
    private String username;
    private String first_name;
    private String url;
    private String description;
    private String email;
    private String city;
    private AvatarUrls avatar_urls;
    private Meta meta;
    private UnreadCounts unread_counts;
    /**
     * Starts empty, so containsBlacklisted can loop even when the JSON has no blacklist.
     */
    private List<FavUser> blacklist = new ArrayList<>();
    private Integer supers;
    private Integer followers;
    private Integer following;
    private Integer rank_pos;
    /**
     * Plain booleans: when absent from the JSON they read as false, so unlike the Boolean flags on
     * posts there is no unknown state.
     */
    private boolean followed;
    private boolean faved;
    private boolean banned;
    private boolean deleting;
    private String ban_reason;
    private boolean intro_done;
    private String message;

    public User() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public AvatarUrls getAvatarUrls() {
        return avatar_urls;
    }

    public Meta getMeta() {
        return meta;
    }

    public UnreadCounts getUnreadCounts() {
        return unread_counts;
    }

    /**
     * Replaces the whole unread-counts object rather than changing its fields.
     */
    public void setUnreadCounts(UnreadCounts unreadCounts) {
        this.unread_counts = unreadCounts;
    }

    public List<FavUser> getBlacklist() {
        return blacklist;
    }

    /**
     * A linear scan comparing ids with equals, so boxed Integers match by value; for example, 7
     * matches a FavUser whose id is 7 even when the two are distinct Integer objects. An empty
     * blacklist gives false.
     */
    public boolean containsBlacklisted(Integer userId) {
        for (FavUser favUser : blacklist) {
            if (favUser.getId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    public Integer getSupers() {
        return supers;
    }

    public Integer getFollowers() {
        return followers;
    }

    public Integer getFollowing() {
        return following;
    }

    public Integer getRankPos() {
        return rank_pos;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isFaved() {
        return faved;
    }

    public void setFaved(boolean faved) {
        this.faved = faved;
    }

    public boolean isBanned() {
        return banned;
    }

    public boolean isDeleting() {
        return deleting;
    }

    public String getBanReason() {
        return ban_reason;
    }

    public boolean isIntroDone() {
        return intro_done;
    }

    public String getMessage() {
        return message;
    }
}
