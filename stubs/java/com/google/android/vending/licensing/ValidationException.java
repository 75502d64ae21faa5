/*
 * Stand-in for the Google Play licensing library (not served by any registry here).
 */
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
