package com.renratia.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Told of the results that an observed activity receives.
 */
public interface ActivityObserver {
    /**
     * Receives the same arguments the observed activity gets in its onActivityResult.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
