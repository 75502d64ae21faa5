/*
 * Stand-in for the Google Play licensing library (not served by any registry here).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /** @throws ValidationException when the value was not obfuscated by this obfuscator for this key */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
