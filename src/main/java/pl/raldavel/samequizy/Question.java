/*
 * Holds one quiz question as read from JSON through Gson's field names, plus fields with no JSON
 * name that keep the player's progress on it. setupLetters turns the first answer's text into the
 * letters-game state: the words of the phrase, the phrase without spaces, and a shuffled set of
 * tiles holding the phrase's letters plus random fillers. Quiz reads selectedAnswer and
 * phraseToGuess when scoring.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

class Question {

    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("result_text")
    private String resultText;
    @Expose
    @SerializedName("result_image")
    private String resultImage;
    @Expose
    @SerializedName("answers")
    private List<Answer> answers = null;
    /**
     * Index into answers of the chosen answer; null means unanswered, which Quiz.isSolved relies
     * on when counting answers.
     */
    private Integer selectedAnswer;
    private boolean answerLocked;
    private boolean noAnswerSelected;
    private boolean incorrect;
    private boolean visible;
    private int voteCountSum;
    private String phraseToGuess;
    private List<Letter> letters;
    private List<Word> words;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getResultText() {
        return resultText;
    }

    public void setResultText(String resultText) {
        this.resultText = resultText;
    }

    public String getResultImage() {
        return resultImage;
    }

    public void setResultImage(String resultImage) {
        this.resultImage = resultImage;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public Integer getSelectedAnswer() {
        return selectedAnswer;
    }

    public void setSelectedAnswer(Integer selectedAnswer) {
        this.selectedAnswer = selectedAnswer;
    }

    /**
     * Maps a zero sum to 1, so a ratio taken over this value can't divide by zero.
     */
    public int getVoteCountSum() {
        return voteCountSum == 0 ? 1 : voteCountSum;
    }

    public void setVoteCountSum(int voteCountSum) {
        this.voteCountSum = voteCountSum;
    }

    public List<Word> getWords() {
        return words;
    }

    public List<Letter> getLetters() {
        return letters;
    }

    public String getPhraseToGuess() {
        return phraseToGuess;
    }

    /**
     * Must run before getLetters, getWords or getPhraseToGuess return anything but null; each run
     * rebuilds all three.
     */
    void setupLetters() {

        // With no answers, or a first answer without text, the letter fields keep whatever they
        // held before.
        if (answers == null || answers.size() <= 0) {
            return;
        }

        Answer answerToGuess = answers.get(0);
        if (answerToGuess == null || answerToGuess.getText() == null) {
            return;
        }

        // Splits on single spaces, so two spaces in a row give an empty word.
        String[] wordsWithoutSpace = answerToGuess.getText().toUpperCase().split(" ");
        words = new ArrayList<>();
        for (String word : wordsWithoutSpace) {
            Word w = new Word(word);
            words.add(w);
        }

        // E.g. answer text "abc de" gives words ABC and DE and the phrase "ABCDE".
        phraseToGuess = answerToGuess.getText().toUpperCase().replace(" ", "");

        // Create letters list
        letters = new ArrayList<>();
        for (int i = 0; i < phraseToGuess.length(); i++) {
            Letter l = new Letter(' ', phraseToGuess.charAt(i));
            letters.add(l);
        }

        // Add random letters
        int tileCount = 16;
        // The board starts at 16 tiles and grows by 8 until the phrase fits: a 5-letter phrase
        // gets 16 tiles, 11 of them random; a 20-letter phrase gets 24.
        while (phraseToGuess.length() > tileCount) {
            tileCount += 8;
        }
        Random r = new Random();
        // Fillers are drawn at random from the pool below, so the board may repeat letters from
        // the phrase.
        for (int i = letters.size(); i < tileCount; i++) {
            String PL = "ABCDEFGHIJKLMNOPRSTQWXYZĄĘŁÓŻ";
            char c = PL.charAt(r.nextInt(PL.length()));
            Letter letter = new Letter(' ', c);
            letters.add(letter);
        }
        // Shuffle
        Collections.shuffle(letters);

    }

    public boolean isAnswerLocked() {
        return answerLocked;
    }

    public void setAnswerLocked(boolean answerLocked) {
        this.answerLocked = answerLocked;
    }

    public boolean isNoAnswerSelected() {
        return noAnswerSelected;
    }

    public void setNoAnswerSelected(boolean noAnswerSelected) {
        this.noAnswerSelected = noAnswerSelected;
    }

    public boolean isIncorrect() {
        return incorrect;
    }

    public void setIncorrect(boolean incorrect) {
        this.incorrect = incorrect;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
