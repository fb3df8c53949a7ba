package pl.raldavel.samequizy;

/**
 * Gson model of one result under a scratch card; selected is set by the app.
 */
public class ScratchResult {

    private String title;
    private String description;
    private String image;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
