/*
 * Holds one post as Gson fills it from the server's JSON, plus a few fields the app sets
 * afterwards. Fields keep the JSON key names, such as author_name, comments_count and seen_at, so
 * Gson maps them by field name, while the getters use camel-case names. The lists that start as
 * empty ArrayLists stay non-null unless the JSON carries an explicit null; tagsList, ads and parts
 * have no default and are null when absent. moreLoaded is transient, so Gson neither reads nor
 * writes it.
 */
package pl.raldavel.samequizy;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a post (wp/v2/posts with items=, sq/v1/post/&lt;id&gt;). similar, authorsPosts, parts,
 * moreLoaded, seen_at and the liked/faved/following flags are filled by the app; a null flag means
 * not known yet.
 */
public class Post2 {

    /**
     * Boxed, so an id missing from the JSON reads as null rather than 0.
     */
    private Integer id;
    private CommentContent title;
    private CommentContent excerpt;
    private String status;
    private String link;
    /**
     * Category ids searched by inCategory; the empty default lets that search run when the JSON
     * has no categories.
     */
    private List<Integer> categories = new ArrayList<>();
    private int author;
    private String author_name;
    private AvatarUrls author_avatar;
    private String featured_image_url;
    private Quiz quiz;
    private List<Integer> tags = new ArrayList<>();
    private List<Tag> tagsList;
    /**
     * child and parent are boxed, so an absent link stays null instead of becoming 0.
     */
    private Integer child;
    private Integer parent;
    private int likes;
    private int comments_count;
    private int parts_count;
    private List<Ad> ads;
    private long seen_at;
    /**
     * Boolean, not boolean, so null can mean unknown, which is distinct from false.
     */
    private Boolean liked;
    private Boolean faved;
    private Boolean following;
    private List<Similar> similar = new ArrayList<>();
    private List<Similar> authorsPosts = new ArrayList<>();
    private List<Similar> parts;
    private transient boolean moreLoaded;

    public Post2() {
    }

    public Integer getId() {
        return id;
    }

    public CommentContent getTitle() {
        return title;
    }

    public CommentContent getExcerpt() {
        return excerpt;
    }

    public String getStatus() {
        return status;
    }

    public String getLink() {
        return link;
    }

    /**
     * The int argument is autoboxed, and contains compares with equals, so the value is matched,
     * not the object; for example, inCategory(5) is true for categories [3, 5].
     */
    public boolean inCategory(int category) {
        return categories.contains(category);
    }

    public int getAuthor() {
        return author;
    }

    public String getAuthorUsername() {
        return author_name;
    }

    public AvatarUrls getAuthorAvatar() {
        return author_avatar;
    }

    public String getFeaturedImageUrl() {
        return featured_image_url;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    /**
     * Forwards to the quiz's own clearQuiz, so quiz must already be set.
     */
    public void clearQuiz() {
        quiz.clearQuiz();
    }

    public List<Integer> getTags() {
        return tags;
    }

    public List<Tag> getTagsList() {
        return tagsList;
    }

    public Integer getChild() {
        return child;
    }

    public Integer getParent() {
        return parent;
    }

    public int getLikes() {
        return likes;
    }

    /**
     * Overwrites the count Gson filled in, so the shown value can change without fetching the post
     * again.
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getCommentsCount() {
        return comments_count;
    }

    public void setCommentsCount(int commentsCount) {
        this.comments_count = commentsCount;
    }

    public int getPartsCount() {
        return parts_count;
    }

    public List<Ad> getAds() {
        return ads;
    }

    public long getSeenAt() {
        return seen_at;
    }

    public void setSeenAt(long seenAt) {
        this.seen_at = seenAt;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Boolean getFaved() {
        return faved;
    }

    public void setFaved(Boolean faved) {
        this.faved = faved;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public List<Similar> getSimilar() {
        return similar;
    }

    public List<Similar> getAuthorsPosts() {
        return authorsPosts;
    }

    /**
     * Null until setParts is called, unlike similar and authorsPosts, so a null check tells apart
     * "never set" from an empty list.
     */
    public List<Similar> getParts() {
        return parts;
    }

    public void setParts(List<Similar> parts) {
        this.parts = parts;
    }

    public boolean isMoreLoaded() {
        return moreLoaded;
    }

    public void setMoreLoaded(boolean moreLoaded) {
        this.moreLoaded = moreLoaded;
    }
}
