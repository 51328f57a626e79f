/*
 * Streams a zip archive to disk entry by entry through one reused 8192-byte buffer, creating
 * directories as needed. On the first IOException it logs and returns false.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    /**
     * Extracts the zip stream below destinationPath. Returns false on any failure.
     */
    public static boolean unzip(InputStream zipStream, String destinationPath) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(destinationPath, entry.getName());
                String destCanonical = new File(destinationPath).getCanonicalPath();
                String fileCanonical = file.getCanonicalPath();
                // An entry's canonical path must equal the destination or lie below it plus a
                // separator. "../x" fails, and the separator keeps a sibling such as dest2 from
                // passing as dest.
                if (!fileCanonical.equals(destCanonical) && !fileCanonical.startsWith(destCanonical + File.separator)) {
                    // Throwing ends the whole extraction, and entries written before it stay on
                    // disk.
                    throw new IOException("Entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are also created for file entries, which covers archives that list no
                // directory entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            App.getLog().w("Unzip to %s failed: %s", destinationPath, e.getMessage());
            return false;
        }
    }
}
