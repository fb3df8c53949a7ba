/*
 * Checks that the text length validator marks a field below its minimum or above its maximum with
 * an error naming the field's hint and the violated bound.
 */
package pl.raldavel.samequizy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidatorsTest {

    private static EditText field(String hint, String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setHint(hint);
        editText.setText(text);
        return editText;
    }

    @Test
    public void lengthOutsideTheRangeNamesTheBrokenBound() {
        EditText shortName = field("Login", "a");
        EditText longName = field("Login", "abcdefghijk");
        // Range takes the maximum first, as the messages show. "a" (1 character) breaks min 2 of
        // Range(30, 2), and "abcdefghijk" (11 characters) breaks max 10 of Range(10, 2).
        assertTrue(EditTextUtils.isInValid(new EditTextTextLengthValidator(shortName, new Range(30, 2)),
                new EditTextTextLengthValidator(longName, new Range(10, 2))));
        assertEquals("Login: nieprawidłowa długość min. 2 znaków", shortName.getError().toString());
        assertEquals("Login: nieprawidłowa długość max. 10 znaków", longName.getError().toString());
    }
}
