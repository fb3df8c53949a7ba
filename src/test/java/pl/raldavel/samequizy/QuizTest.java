/*
 * Unit tests for Quiz scoring that run with no Android runtime: each builds a quiz from compact
 * JSON with Gson, sets the selected answer indexes directly, and checks what isSolved returns for
 * personality, letters, survive and untyped quizzes.
 */
package pl.raldavel.samequizy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import org.junit.Test;

public class QuizTest {

    private static Quiz quiz(String type, String questions, String results) {
        // Gson's lenient parsing accepts the single quotes and unquoted keys used here; type is
        // spliced in as a string, while questions and results must be raw JSON arrays.
        return new Gson().fromJson("{type:'" + type + "', questions:" + questions + ", results:" + results + "}", Quiz.class);
    }

    /**
     * Question i gets selected[i]; questions past the given indexes stay unanswered.
     */
    private static void answer(Quiz quiz, Integer... selected) {
        for (int i = 0; i < selected.length; i++) {
            quiz.getQuestions().get(i).setSelectedAnswer(selected[i]);
        }
    }

    @Test
    public void personalityPicksTheMostCommonResultOfTheSelectedAnswers() {
        Quiz quiz = quiz("personality",
                "[{answers:[{result:'x,y'},{result:'y'}]},{answers:[{result:'y'},{result:'x'}]}]",
                "[{id:'y'},{id:'x'}]");
        // The choices give 'x,y' from the first question and 'x' from the second, so x counts
        // twice and y once, and x wins.
        answer(quiz, 0, 1);
        assertEquals("x", quiz.isSolved().getId());
    }

    @Test
    public void lettersScoresThePercentOfLettersGuessedWithoutTips() {
        Quiz quiz = quiz("letters", "[{answers:[{text:'ab cd'}]},{answers:[{text:'efghijklmnopqrst'}]}]",
                "[{id:'1'},{id:'2'},{id:'3'}]");
        for (Question question : quiz.getQuestions()) {
            question.setupLetters();
        }
        answer(quiz, 0, 0);
        // The phrases hold 4 and 16 letters, 20 in all; with three tips the expected 85 equals 17
        // of 20, and a fourth tip moves the result from 3 to 2.
        for (int i = 0; i < 3; i++) {
            quiz.addTipsUsed();
        }
        Result result = quiz.isSolved();
        assertEquals("3", result.getId());
        assertEquals(85, result.getCorrect());

        quiz.addTipsUsed();
        assertEquals("2", quiz.isSolved().getId());
    }

    @Test
    public void surviveEndsOnTheSecondResult() {
        Quiz quiz = quiz("survive", "[{answers:[{correct:'1'}]}]", "[{id:'lost'},{id:'survived'}]");
        // Its only answer is marked correct, and the second of the two results is expected, with a
        // correct count of 1.
        answer(quiz, 0);
        Result result = quiz.isSolved();
        assertEquals("survived", result.getId());
        assertEquals(1, result.getCorrect());
    }

    @Test
    public void aQuizWithoutATypeScoresAsAPersonalityQuizAndClears() {
        // The type key is missing, yet the chosen answer's result x is expected; clearQuiz must
        // then set the selection back to null.
        Quiz quiz = new Gson().fromJson("{questions:[{answers:[{result:'x'}]}], results:[{id:'x'}]}", Quiz.class);
        answer(quiz, 0);
        assertEquals("x", quiz.isSolved().getId());

        quiz.clearQuiz();
        assertNull(quiz.getQuestions().get(0).getSelectedAnswer());
    }
}
