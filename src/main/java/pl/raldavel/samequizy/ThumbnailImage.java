/*
 * Gson model for the sizes of a thumbnail image. SerializedName maps the hyphenated JSON keys, and
 * only full, large and medium can be reached from outside the class.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.SerializedName;

public class ThumbnailImage {
    public Image full;
    public Image large;
    public Image medium;
    private Image thumbnail;
    @SerializedName("small-gallery")
    private Image smallgallery;
    @SerializedName("mid-side")
    private Image midside;
    @SerializedName("top-posts")
    private Image topposts;
    @SerializedName("small-thumb")
    private Image smallthumb;
    @SerializedName("promo-thumb")
    private Image promothumb;
}
