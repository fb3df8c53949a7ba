/*
 * Gson model with two strings mapped from the JSON keys "32" and "114", which cannot be Java field
 * names; @Expose keeps them when Gson excludes unannotated fields.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvatarUrls {

    @SerializedName("32")
    @Expose
    private String _32;
    @SerializedName("114")
    @Expose
    private String _114;

    public String get32() {
        return _32;
    }

    public void set32(String _32) {
        this._32 = _32;
    }

    public String get114() {
        return _114;
    }

    public void set114(String _114) {
        this._114 = _114;
    }

}
