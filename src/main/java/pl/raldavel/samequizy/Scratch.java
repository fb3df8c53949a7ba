package pl.raldavel.samequizy;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a scratch card: its cover image and text, and the results under it.
 */
public class Scratch {

    private String image;
    private String text;
    private List<ScratchResult> results = new ArrayList<>();

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public List<ScratchResult> getResults() {
        return results;
    }
}
