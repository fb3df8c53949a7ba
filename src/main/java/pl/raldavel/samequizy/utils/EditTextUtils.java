package pl.raldavel.samequizy.utils;

import android.widget.EditText;

public class EditTextUtils {

    public static String getText(EditText editText) {
        return editText.getText().toString();
    }

    public static boolean testIsEmpty(EditText editText) {
        return getText(editText).isEmpty();
    }

    /**
     * Runs every validator and puts the message of each failed one on its field; true if any failed.
     */
    public static boolean isInValid(EditTextValidator... validators) {
        boolean invalid = false;
        for (EditTextValidator validator : validators) {
            if (!validator.isValid()) {
                validator.editText.setError(validator.buildErrorMessage());
                invalid = true;
            }
        }
        return invalid;
    }
}
