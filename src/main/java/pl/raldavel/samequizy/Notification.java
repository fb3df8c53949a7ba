/*
 * Holds one notification as Gson reads it: group, text content, read flag, creation time, and the
 * ids of the related post, comment, parent and author with their images. The read flag is kept as
 * the raw string and exposed as a boolean. Only id, group, content, read flag and time have
 * setters.
 */
package pl.raldavel.samequizy;

/**
 * Gson model of one notification. is_read is "1" once read; created_at is in Unix seconds.
 */
public class Notification {

    private String id;
    private String group;
    private String content;
    private String is_read;
    private long created_at;
    private int parent_id;
    private int comment_id;
    private int post_id;
    private int author_id;
    private String avatar;
    private String thumbnail;

    public Notification() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Any value other than "1", null included, counts as unread.
     */
    public boolean isRead() {
        return "1".equals(is_read);
    }

    /**
     * This setter takes the raw string, so marking a notification read means passing "1".
     */
    public void setIsRead(String isRead) {
        this.is_read = isRead;
    }

    public long getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(long createdAt) {
        this.created_at = createdAt;
    }

    public int getParentId() {
        return parent_id;
    }

    public int getCommentId() {
        return comment_id;
    }

    public int getPostId() {
        return post_id;
    }

    public int getAuthorId() {
        return author_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
