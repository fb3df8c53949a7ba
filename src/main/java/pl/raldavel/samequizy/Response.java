package pl.raldavel.samequizy;

import java.util.List;

/**
 * Gson model of the old JSON feed's envelope: status "ok", the number of posts and the posts.
 */
public class Response {

    private String status;
    private int count;
    private List<Post> posts;

    public String getStatus() {
        return status;
    }

    public int getCount() {
        return count;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
