/*
 * Accepts 2 to 30 characters drawn only from ASCII letters, digits, underscore, dot and hyphen;
 * the pattern is compiled once for each validator.
 */
package pl.raldavel.samequizy.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

public class EditTextUsernameValidator extends EditTextValidator {

    private static final String USERNAME_PATTERN = "^([a-zA-Z0-9_.-]){2,30}$";
    private Pattern pattern;


    public EditTextUsernameValidator(final EditText editText) {
        super(editText, "Podana nazwa użytkownika jest nieprawidłowa, ponieważ zawiera niedozwolone znaki.");
        pattern = Pattern.compile(USERNAME_PATTERN);
    }

    @Override
    public boolean isValid() {
        if (EditTextUtils.testIsEmpty(editText)) {
            return false;
        }
        final String name = EditTextUtils.getText(editText);
        // For example "jan.k" passes, while "a" or "jan k" fails.
        return pattern.matcher(name).matches();
    }
}
