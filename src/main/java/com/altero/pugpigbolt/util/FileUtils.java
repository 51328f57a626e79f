/*
 * Static path and file helpers over java.io that never throw: write failures log a warning,
 * deletes are unchecked, and fileURLWithPath returns null.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {
    /**
     * Joins with exactly one "/"; a trailing "/" of the component is kept.
     */
    public static String appendPath(String base, String component) {
        // Example: "a/b//" and "/c/" give "a/b/c/".
        return base.replaceAll("/+$", "") + "/" + component.replaceAll("^/+", "");
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static void removeItemAtPath(String path) {
        removeItemAtPath(new File(path));
    }

    /**
     * Removes a file, or a directory with everything in it.
     */
    public static void removeItemAtPath(File file) {
        // listFiles returns null for plain files, which ends the recursion; children go first
        // because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeItemAtPath(child);
            }
        }
        file.delete();
    }

    public static void writeToFile(byte[] data, String path) {
        // Creates the file or truncates an existing one, so a failure partway can leave it partly
        // written.
        try (FileOutputStream stream = new FileOutputStream(path)) {
            stream.write(data);
        } catch (IOException e) {
            App.getLog().w("Couldn't write %s: %s", path, e.getMessage());
        }
    }

    /**
     * A "file:" URL whose getPath() is the path as given.
     */
    public static URL fileURLWithPath(String path) {
        try {
            // The path is not percent-encoded, so spaces and other characters stay as typed.
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
