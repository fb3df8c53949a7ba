/*
 * Fails empty fields, and otherwise accepts text only when all of it matches Android's
 * Patterns.EMAIL_ADDRESS; the error text is a fixed Polish message.
 */
package pl.raldavel.samequizy.utils;

import android.util.Patterns;
import android.widget.EditText;

public class EditTextEmailValidator extends EditTextValidator {

    public EditTextEmailValidator(final EditText editText) {
        super(editText, "Błędny adres e-mail");
    }

    @Override
    public boolean isValid() {
        if (EditTextUtils.testIsEmpty(editText)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(EditTextUtils.getText(editText)).matches();
    }
}
