package com.miui.zeus.utils.io;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so those go straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures are ignored. A child left behind keeps its folder too.
        file.delete();
    }
}
