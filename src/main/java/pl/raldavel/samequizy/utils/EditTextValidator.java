/*
 * Pairs an EditText with one check, supplied by subclasses in isValid, and an error message given
 * as text or as a string resource id.
 */
package pl.raldavel.samequizy.utils;

import android.widget.EditText;

import androidx.annotation.StringRes;

/**
 * One check of an EditText, with the error message shown when it fails.
 */
public abstract class EditTextValidator {

    protected final EditText editText;
    protected int errorMessageId;
    private String errorMessage;

    public EditTextValidator(EditText editText, String errorMessage) {
        this.editText = editText;
        this.errorMessage = errorMessage;
    }

    public EditTextValidator(EditText editText, @StringRes int errorMessageId) {
        this.editText = editText;
        this.errorMessageId = errorMessageId;
    }

    public abstract boolean isValid();

    public String buildErrorMessage() {
        // Text from the constructor wins; otherwise the id is resolved through the field's
        // context.
        return errorMessage != null ? errorMessage : editText.getContext().getString(errorMessageId);
    }
}
