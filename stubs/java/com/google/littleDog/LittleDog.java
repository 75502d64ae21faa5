/*
 * Plain stand-in for the LittleDog SDK (an outside SDK that no registry has): it only logs the
 * calls.
 */
package com.google.littleDog;

import android.app.Activity;
import android.util.Log;

public class LittleDog {
    public static void onCreate(Activity activity) {
        Log.i("LittleDog", "onCreate " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        Log.i("LittleDog", "onResume " + activity.getClass().getSimpleName());
    }
}
