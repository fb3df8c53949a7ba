/*
 * Holds one comment as Gson fills it from JSON and passes it between screens as a Parcelable,
 * nested replies included. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order. Children reuse CREATOR recursively, so a whole reply tree travels in one parcel.
 * Only parent, content, children, karma and liked can change after parsing, which lets screens
 * update likes and replies locally.
 */
package pl.raldavel.samequizy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Gson model of a WP REST comment (a wall entry, a blog entry or a quiz comment) with the site's
 * extras; a WP error body parsed as Comment leaves only code and message set. parent 0 is a
 * top-level entry, -1 marks a reply added locally under a blog entry.
 */
public class Comment implements Parcelable {

    /** Query suffix choosing the fields the comment requests return. */
    public static String fields = "&items=id,post,parent,author,author_name,author_avatar_urls,date,content,type,children,children_count,karma,liked,related_post";

    /**
     * Boxed Integers stay null when the JSON omits them, as in an error body, while parent,
     * children_count and karma default to 0.
     */
    private Integer id;
    private Integer post;
    private int parent;
    private Integer author;
    private String author_name;
    private AvatarUrls author_avatar_urls;
    private String date;
    private CommentContent content;
    private String type;
    private List<Comment> children;
    private int children_count;
    private int karma;
    private boolean liked;
    private Similar related_post;
    private String code;
    private String message;

    public Integer getId() {
        return id;
    }

    public Integer getPost() {
        return post;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public Integer getAuthor() {
        return author;
    }

    public String getAuthorName() {
        return author_name;
    }

    public AvatarUrls getAuthorAvatarUrls() {
        return author_avatar_urls;
    }

    public String getDate() {
        return date;
    }

    public CommentContent getContent() {
        return content;
    }

    public void setContent(CommentContent content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public List<Comment> getChildren() {
        return children;
    }

    public void setChildren(List<Comment> children) {
        this.children = children;
    }

    public int getChildren_count() {
        return children_count;
    }

    public int getKarma() {
        return karma;
    }

    public void setKarma(int karma) {
        this.karma = karma;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public Similar getRelatedPost() {
        return related_post;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value. readValue restores a null Integer as null, which readInt could not.
     */
    protected Comment(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        post = (Integer) in.readValue(Integer.class.getClassLoader());
        parent = in.readInt();
        author = (Integer) in.readValue(Integer.class.getClassLoader());
        author_name = in.readString();
        // This is the presence flag from writeToParcel: the two avatar URL strings follow only
        // when it is non-zero, so a null avatar costs one byte and comes back null.
        if (in.readByte() != 0) {
            author_avatar_urls = new AvatarUrls();
            author_avatar_urls.set32(in.readString());
            author_avatar_urls.set114(in.readString());
        }
        date = in.readString();
        content = in.readParcelable(CommentContent.class.getClassLoader());
        type = in.readString();
        // Rebuilds the reply list with this class's own CREATOR, recursing for each child; a null
        // list written by writeTypedList comes back as null.
        children = in.createTypedArrayList(CREATOR);
        children_count = in.readInt();
        karma = in.readInt();
        liked = in.readByte() != 0;
        related_post = in.readParcelable(Similar.class.getClassLoader());
        code = in.readString();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each boxed Integer with its type, so a null id, post or author survives
        // the round trip.
        dest.writeValue(id);
        dest.writeValue(post);
        dest.writeInt(parent);
        dest.writeValue(author);
        dest.writeString(author_name);
        // A flag byte of 1 or 0 tells the reader whether two size URLs follow; only the 32 and 114
        // sizes are carried.
        dest.writeByte((byte) (author_avatar_urls != null ? 1 : 0));
        if (author_avatar_urls != null) {
            dest.writeString(author_avatar_urls.get32());
            dest.writeString(author_avatar_urls.get114());
        }
        dest.writeString(date);
        dest.writeParcelable(content, flags);
        dest.writeString(type);
        dest.writeTypedList(children);
        dest.writeInt(children_count);
        dest.writeInt(karma);
        // liked travels as one byte, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeParcelable(related_post, flags);
        dest.writeString(code);
        dest.writeString(message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
