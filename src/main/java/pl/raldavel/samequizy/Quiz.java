/*
 * Holds a quiz as read from JSON through Gson, with its questions, scratches and results, plus a
 * count of tips the player has used. isSolved scores the player's answers once enough are in, with
 * a separate rule for the type strings "letters", "survive", "trivia" and "timetest", and treats
 * any other type as a personality quiz whose answers vote for results. clearQuiz puts every
 * question and answer back to its unanswered state so the quiz can be played again.
 */
package pl.raldavel.samequizy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Quiz {

    @Expose
    @SerializedName("html")
    private String html;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("timetoanswer")
    private int timetoanswer;
    /**
     * Tips spent in this play; lowers the letters score and is reset by clearQuiz.
     */
    private int tipsUsed;
    private int tipsAvailable = 1;
    @Expose
    @SerializedName("questions")
    private List<Question> questions = null;
    @Expose
    @SerializedName("scratches")
    private List<Scratch> scratches = null;
    @Expose
    @SerializedName("results")
    private List<Result> results = null;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A missing type reads as "", so the equals checks in this class never meet null and an
     * untyped quiz is scored as a personality quiz.
     */
    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public List<Scratch> getScratches() {
        return scratches;
    }

    public void setScratches(List<Scratch> scratches) {
        this.scratches = scratches;
    }

    public List<Result> getResults() {
        return results;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getTipsUsed() {
        return tipsUsed;
    }

    public void addTipsUsed() {
        this.tipsUsed++;
    }

    // Computes the quiz result, or returns null while not enough questions are answered
    public Result isSolved() {

        int correctAnswers = 0;
        int questionWithAnswers = 0;
        int answered = 0;
        // One pass counts questions that have answers, questions with a selection, and, for trivia
        // and timetest, selections whose answer has correct set to "1".
        for (Question q : questions) {
            if (q.getAnswers() != null) {
                if (q.getAnswers().size() > 0) {
                    questionWithAnswers++;
                }
            }
            if (q.getSelectedAnswer() != null) {
                answered++;
                if (getType().equals("trivia") || getType().equals("timetest")) {
                    if (q.getAnswers().get(q.getSelectedAnswer()).getCorrect().equals("1")) {
                        correctAnswers++;
                    }
                }
            }
        }

        // Check whether there is enough answers for this type of quiz
        if (answered == (getType().equals("letters") ? questions.size() : questionWithAnswers)) {
            if (getType().equals("letters")) {

                // By default question is not solved and displays first possible result
                Result result = results.get(0);

                // lettersToGuess is the total number of letters to guess, and each tip used costs
                // one. With 20 letters and 3 tips, 17/20 gives 85 and results[2]; with 4 tips, 80
                // gives results[1]. This needs at least three results, setupLetters run on every
                // question, and lettersToGuess above 0.
                int lettersToGuess = 0;
                for (Question q : questions) {
                    lettersToGuess += q.getPhraseToGuess().length();
                }

                // Multiplying by 1f makes the division floating point; integer division would give
                // 0 whenever any tip was used.
                int percentage = Math.round(((lettersToGuess - tipsUsed) * 1f / lettersToGuess * 100));
                if (percentage >=  85) { // 85%+
                    result = results.get(2);
                } else if (percentage >= 70) { // 70%-84
                    result = results.get(1);
                }

                // The Result object in the list is itself changed, so the score stays on it until
                // it is set again.
                result.setCorrect(percentage);
                return result;

            }
            else if (getType().equals("survive")) {

                // Survive quizzes always end with results[1] and a score of 1; the list needs at
                // least two entries.
                Result result = results.get(1);

                result.setCorrect(1);
                return result;
            }
            else if (getType().equals("trivia") || getType().equals("timetest")) {
                // Picks the first result whose inclusive from..to range, written as decimal
                // strings, holds the correct count, e.g. 7 correct with ranges 0-5 and 6-10 gives
                // the second; with no match the method returns null.
                for (Result result : results) {
                    if (Integer.parseInt(result.getFrom(), 10) <= correctAnswers &&
                            Integer.parseInt(result.getTo(), 10) >= correctAnswers) {
                        result.setCorrect(correctAnswers);
                        return result;
                    }
                }
            }
            else { // Personality

                // Add answers results to single array list
                ArrayList<String> list = new ArrayList<>();

                // Each chosen answer's result field lists result ids separated by commas; an empty
                // field adds nothing.
                for (Question q: questions) {
                    if (q.getAnswers() != null) {
                        if (q.getAnswers().size() > 0) {
                            if (q.getAnswers().get(q.getSelectedAnswer()).getResult().length() > 0)
                                list.addAll(Arrays.asList(q.getAnswers().get(q.getSelectedAnswer()).getResult().split(",")));
                        }
                    }
                }
                // An empty list yields null, no id equals it, and the method returns null.
                String result = mostCommon(list);

                for (Result res : results) {
                    if (res.getId().equals(result)) {
                        return res;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts each value in first-seen order; the strict greater-than keeps the earliest value on a
     * tie, so ["a", "b", "b", "a"] gives "a".
     */
    private static <T> T mostCommon(List<T> list) {
        Map<T, Integer> map = new LinkedHashMap<>();
        for (T t : list) {
            Integer val = map.get(t);
            map.put(t, val == null ? 1 : val + 1);
        }

        Map.Entry<T, Integer> max = null;
        for (Map.Entry<T, Integer> e : map.entrySet()) {
            if (max == null || e.getValue() > max.getValue())
                max = e;
        }

        return max != null ? max.getKey() : null;
    }

    public void clearQuiz() {
        if (questions != null) {
            for (Question q : questions) {
                q.setSelectedAnswer(null);
                q.setAnswerLocked(false);
                q.setNoAnswerSelected(false);
                q.setIncorrect(false);

                // Story quizzes show every question at once; other types hide them all and then
                // show only the first.
                if (getType().equals("story")) {
                    q.setVisible(true);
                } else {
                    q.setVisible(false);
                }

                if (q.getAnswers() != null) {
                    for (Answer a : q.getAnswers()) {
                        a.setSelected(false);
                    }
                }
            }
            // An empty question list throws here, and the catch lets the reset finish.
            try {
                questions.get(0).setVisible(true);
            } catch (Exception e) {
            }
            // tipsUsed is reset only when questions is not null.
            tipsUsed = 0;
        }
    }
    public int getTimetoanswer() {
        return timetoanswer;
    }

    public void setTimetoanswer(int timetoanswer) {
        this.timetoanswer = timetoanswer;
    }

    public int getTipsAvailable() {
        return tipsAvailable;
    }

    public void setTipsAvailable(int tipsAvailable) {
        this.tipsAvailable = tipsAvailable;
    }
}
