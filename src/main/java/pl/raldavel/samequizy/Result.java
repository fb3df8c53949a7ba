package pl.raldavel.samequizy;

/**
 * Gson model of a quiz result: a personality (by id) or a score band from..to (decimal strings).
 * correct is set by Quiz.isSolved.
 */
public class Result {

    private String id;
    private String title;
    private String description;
    private String image;
    private String from;
    private String to;
    private int correct;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }
}
