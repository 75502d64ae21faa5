package com.renratia.utils;

import android.content.Context;
import android.util.Log;

/**
 * Looks up the app's resources by name, so the shared activities need no generated R class.
 */
public class ResourceUtil {

    private static final String TAG = ResourceUtil.class.getSimpleName();

    public enum DefType {
        /**
         * The constant names are used as resource type names, so they stay lowercase.
         */
        layout, id, string, bool
    }

    /**
     * @return the resource id, 0 when there is no such resource
     */
    public static int getResourceIdentifier(Context context, String name, DefType type) {
        // Looks only in the app's own package. getIdentifier gives 0 when nothing matches.
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    /**
     * @return the bool resource, false when there is none
     */
    public static boolean getResourceBoolean(Context context, String name) {
        int id = getResourceIdentifier(context, name, DefType.bool);
        // Testing for 0 first avoids Resources.NotFoundException for a missing resource.
        return id != 0 && context.getResources().getBoolean(id);
    }

    /**
     * @return the string resource, null when there is none
     */
    public static String getResourceString(Context context, String name) {
        int id = getResourceIdentifier(context, name, DefType.string);
        // A missing resource gives null rather than an exception.
        return id == 0 ? null : context.getString(id);
    }

    public static void LogResourceUtil(Context context) {
        Log.d(TAG, "Resources are looked up in package " + context.getPackageName());
    }
}
