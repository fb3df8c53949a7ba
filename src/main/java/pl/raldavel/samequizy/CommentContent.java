/*
 * Wraps the single rendered HTML string that WordPress nests inside content, title and excerpt
 * objects, and carries it inside a parcel, as Comment does with its content field.
 */
package pl.raldavel.samequizy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson model of a WordPress {"rendered": html} field (comment content, post title and excerpt).
 */
public class CommentContent implements Parcelable {

    private String rendered;

    /**
     * The no-argument constructor serves Gson and code that builds content by hand through
     * setRendered.
     */
    public CommentContent() {
    }

    public String getRendered() {
        return rendered;
    }

    public void setRendered(String rendered) {
        this.rendered = rendered;
    }

    protected CommentContent(Parcel in) {
        rendered = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rendered);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentContent> CREATOR = new Creator<CommentContent>() {
        @Override
        public CommentContent createFromParcel(Parcel in) {
            return new CommentContent(in);
        }

        @Override
        public CommentContent[] newArray(int size) {
            return new CommentContent[size];
        }
    };
}
