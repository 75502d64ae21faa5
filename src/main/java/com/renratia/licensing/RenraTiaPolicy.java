package com.renratia.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ValidationException;

/**
 * Keeps the licence server's last answer in SharedPreferences, obfuscated, and lets the user in
 * only while that answer is LICENSED.
 */
public class RenraTiaPolicy implements Policy {

    private static final String PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;

    public RenraTiaPolicy(Context context, Obfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    @Override
    public void processServerResponse(int response) {
        // commit writes to disk before returning, so the answer is kept even if the process ends
        // right after.
        preferences.edit()
                .putString(PREF_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE))
                .commit();
    }

    @Override
    public boolean allowAccess() {
        return getLastResponse() == LICENSED;
    }

    /** A kept value that does not unobfuscate counts as not licensed. */
    private int getLastResponse() {
        String kept = preferences.getString(PREF_LAST_RESPONSE, null);
        // Before any server answer, RETRY is returned, and allowAccess refuses that too, so access
        // is granted only after a LICENSED answer has been stored.
        if (kept == null) {
            return RETRY;
        }
        try {
            return Integer.parseInt(obfuscator.unobfuscate(kept, PREF_LAST_RESPONSE));
        } catch (ValidationException | NumberFormatException e) {
            return NOT_LICENSED;
        }
    }
}
