package com.midelin.SeekThermal;

import java.io.File;

public class FileUtils {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
