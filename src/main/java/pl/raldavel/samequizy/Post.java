package pl.raldavel.samequizy;

/**
 * Gson model of a post of the old JSON feed (/api/get_posts and the like).
 */
public class Post {

    private String title;
    private String thumbnail;

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
