package pl.raldavel.samequizy;

/**
 * Gson model of a sponsored item of a post (Post2.ads), shown by AdsRecyclerViewAdapter.
 */
public class Ad {

    private String title;
    private String image;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
