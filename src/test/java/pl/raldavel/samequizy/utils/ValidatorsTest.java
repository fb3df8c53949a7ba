package pl.raldavel.samequizy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
    public void validFieldsPassWithoutErrors() {
        EditText email = field("E-mail", "jan@example.com");
        EditText name = field("Login", "jan_k");
        assertFalse(EditTextUtils.isInValid(new EditTextEmailValidator(email), new EditTextUsernameValidator(name),
                new EditTextTextLengthValidator(name, new Range(30, 2)), new EditTextRequiredInputValidator(name)));
        assertNull(email.getError());
        assertNull(name.getError());
    }

    @Test
    public void eachFailedFieldGetsItsValidatorsMessage() {
        EditText empty = field("Hasło", "");
        EditText email = field("E-mail", "jan@");
        EditText name = field("Login", "jan k");
        assertTrue(EditTextUtils.isInValid(new EditTextRequiredInputValidator(empty),
                new EditTextEmailValidator(email), new EditTextUsernameValidator(name)));
        assertEquals("Pole wymagane", empty.getError().toString());
        assertEquals("Błędny adres e-mail", email.getError().toString());
        assertTrue(name.getError().toString().startsWith("Podana nazwa użytkownika jest nieprawidłowa"));
    }

    @Test
    public void lengthOutsideTheRangeNamesTheBrokenBound() {
        EditText shortName = field("Login", "a");
        EditText longName = field("Login", "abcdefghijk");
        assertTrue(EditTextUtils.isInValid(new EditTextTextLengthValidator(shortName, new Range(30, 2)),
                new EditTextTextLengthValidator(longName, new Range(10, 2))));
        assertEquals("Login: nieprawidłowa długość min. 2 znaków", shortName.getError().toString());
        assertEquals("Login: nieprawidłowa długość max. 10 znaków", longName.getError().toString());
    }
}
