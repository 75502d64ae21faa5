package com.miui.zeus.utils.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes the image file at path, or gives null when it is missing or unreadable.
     */
    public static Bitmap getBitmap(String path) {
        // Decodes at full size with default options, without sampling.
        return BitmapFactory.decodeFile(path);
    }
}
