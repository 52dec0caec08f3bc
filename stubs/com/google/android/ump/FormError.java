// Stand-in for the consent SDK's FormError (not served by any registry): the consent stand-in
// never fails, so it makes none.
package com.google.android.ump;

public class FormError {
    private int errorCode;
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
