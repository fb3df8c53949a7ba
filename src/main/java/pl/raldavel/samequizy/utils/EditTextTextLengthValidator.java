/*
 * Checks that a field's text length lies within a Range, with both ends inclusive, but only while
 * the field is visible. It also builds a message naming the field's hint and the bound crossed,
 * using R.string.invalid_length.
 */
package pl.raldavel.samequizy.utils;

import android.view.View;
import android.widget.EditText;

import pl.raldavel.samequizy.R;

public class EditTextTextLengthValidator extends EditTextValidator {

    private final Range range;

    public EditTextTextLengthValidator(final EditText editText, final Range range) {
        super(editText, R.string.invalid_length);
        this.range = range;
    }

    @Override
    public boolean isValid() {
        // Empty fields fail even when hidden, because this test runs before the visibility check.
        if (EditTextUtils.testIsEmpty(editText)) {
            return false;
        }
        final String text = EditTextUtils.getText(editText);
        // Hidden fields are not length-checked
        return editText.getVisibility() != View.VISIBLE || (text.length() >= range.getLow() && text.length() <= range.getHigh());
    }

    @Override
    public String buildErrorMessage() {
        final String text = EditTextUtils.getText(editText);
        // With range 3..10, 2 characters give the min message and 12 give the max one; a length of
        // exactly 10 also takes the max branch.
        if (text.length() >= range.getHigh()) {
            return String.format("%s: %s max. %s znaków", editText.getHint(), editText.getContext().getString(errorMessageId), range.getHigh());
        } else if (text.length() <= range.getLow()) {
            return String.format("%s: %s min. %s znaków", editText.getHint(), editText.getContext().getString(errorMessageId), range.getLow());
        }
        return editText.getContext().getString(errorMessageId);
    }
}
