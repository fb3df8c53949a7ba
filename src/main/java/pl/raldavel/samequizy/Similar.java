/*
 * A short post reference that Gson fills and that can be written into a Parcel and read back.
 */
package pl.raldavel.samequizy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gson model of a short post reference (parts, similar and author's posts, a comment's related post).
 * Parcelable because it travels inside Comment.
 */
public class Similar implements Parcelable {

    private Integer id;
    private String title;
    private String thumbnail;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    protected Similar(Parcel in) {
        // readValue pairs with writeValue, so a null id comes back as null; the read order must
        // match writeToParcel.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order id, title, thumbnail, which the Parcel constructor reads back in
        // the same order.
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeString(thumbnail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field Android looks up to rebuild instances from a Parcel.
     */
    public static final Creator<Similar> CREATOR = new Creator<Similar>() {
        @Override
        public Similar createFromParcel(Parcel in) {
            return new Similar(in);
        }

        @Override
        public Similar[] newArray(int size) {
            return new Similar[size];
        }
    };
}
