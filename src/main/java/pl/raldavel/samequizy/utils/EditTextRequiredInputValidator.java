/*
 * Valid exactly when EditTextUtils.testIsEmpty reports the field as not empty; the error text is a
 * fixed Polish message.
 */
package pl.raldavel.samequizy.utils;

import android.widget.EditText;

public class EditTextRequiredInputValidator extends EditTextValidator {

    public EditTextRequiredInputValidator(final EditText editText) {
        super(editText, "Pole wymagane");
    }

    @Override
    public boolean isValid() {
        return !EditTextUtils.testIsEmpty(editText);
    }
}
