/*
 * Holds the expected and shown character of one puzzle letter; the Integer fields start null.
 */
package pl.raldavel.samequizy;

public class Letter {
    char correct;
    char displayed;
    boolean hidden;
    boolean uncovered;
    Integer position = null;
    Integer pInGuessWord = null;
    Integer pInGuessLetter = null;

    Letter(char correct, char displayed) {
        this.correct = correct;
        this.displayed = displayed;
    }
}
