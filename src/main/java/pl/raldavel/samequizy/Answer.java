package pl.raldavel.samequizy;

/**
 * Gson model of one answer of a question; selected and vote_count are filled by the app.
 */
public class Answer {

    private String id;
    private String text;
    private String image;
    /** "1" for a correct answer, "0" otherwise. */
    private String correct;
    /** Comma-separated ids of the personality results this answer counts for. */
    private String result;
    private int vote_count;
    private Boolean selected;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getCorrect() {
        return correct;
    }

    public String getResult() {
        return result;
    }

    public int getVoteCount() {
        return vote_count;
    }

    public void setVoteCount(int voteCount) {
        this.vote_count = voteCount;
    }

    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
