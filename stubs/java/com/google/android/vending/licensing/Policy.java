/*
 * Stand-in for the Google Play licensing library (not served by any registry here): the policy
 * that keeps the licence server's answers.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Keeps the licence server's answer. */
    void processServerResponse(int response);

    /** @return whether the kept answer lets the user in */
    boolean allowAccess();
}
