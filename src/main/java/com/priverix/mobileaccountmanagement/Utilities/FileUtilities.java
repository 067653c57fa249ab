/*
 * Two file helpers. One empties the app's cache directory but keeps the directory itself, deleting
 * depth-first so each directory is already empty when File.delete reaches it. The other reads a
 * whole file into a UTF-8 string.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtilities {

    /**
     * Deletes everything in the app's cache directory. Errors and a null context are ignored.
     */
    public static void deleteCache(Context context) {
        try {
            if (context != null) {
                File[] files = context.getCacheDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteRecursively(file);
                    }
                }
            }
        } catch (Exception e) {
            // the cache is best effort: what could not be deleted stays
        }
    }

    private static void deleteRecursively(File file) {
        // Null for a plain file, which goes straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The whole file read as UTF-8.
     */
    public static String getFileContentsAsString(File file) throws IOException {
        // All bytes are held in memory at once, and malformed UTF-8 becomes replacement characters
        // instead of an error.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
