package pl.raldavel.samequizy;

/**
 * Gson model of a tag of a post (Post2.tagsList).
 */
public class Tag {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
