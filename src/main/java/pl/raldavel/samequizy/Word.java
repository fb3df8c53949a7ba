package pl.raldavel.samequizy;

import java.util.ArrayList;
import java.util.List;

/**
 * One word of a phrase to guess: a Letter per character, each still shown blank.
 */
class Word {

    List<Letter> letters = new ArrayList<>();

    Word(String word) {
        for (char c : word.toCharArray()) {
            letters.add(new Letter(c, ' '));
        }
    }
}
