// Stand-in for Google UMP's FormError: handed to listeners when no consent form can be loaded.
package com.google.android.ump;

public class FormError {
}
