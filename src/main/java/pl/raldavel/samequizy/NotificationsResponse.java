/*
 * Holds the notifications reply parsed by Gson, which maps each JSON key named in @SerializedName
 * to its field.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationsResponse {

    @SerializedName("unread_counts")
    @Expose
    private UnreadCounts unreadCounts;
    @SerializedName("notifications")
    @Expose
    private List<Notification> notifications = null;
    @SerializedName("last_like")
    @Expose
    private long lastLike;

    public UnreadCounts getUnreadCounts() {
        return unreadCounts;
    }

    public void setUnreadCounts(UnreadCounts unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public long getLastLike() {
        return lastLike;
    }

    public void setLastLike(long lastLike) {
        this.lastLike = lastLike;
    }
}
