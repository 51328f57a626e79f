/*
 * Reads a file's whole content as UTF-8 text and writes text back through the atomic write helper.
 * read goes through open, so a subclass can change where the bytes come from while keeping the
 * reading loop and the null result on failure.
 */
package com.altero.pugpigbolt.io;

import com.altero.pugpigbolt.util.FileExtKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text file read and written whole. read gives null when the file cannot be read; write replaces
 * the content atomically.
 */
public class TextStore {
    private final File file;

    public TextStore(File file) {
        this.file = file;
    }

    public String read() {
        // try-with-resources closes the stream on every path; an IOException from open, read or
        // close gives null.
        try (InputStream stream = open()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two buffers still decodes.
            return content.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    public void write(String text) {
        // Encodes as UTF-8 to match read; a null text throws here.
        FileExtKt.getWriteAtomically().invoke(file, text.getBytes(StandardCharsets.UTF_8));
    }

    protected InputStream open() throws IOException {
        return new FileInputStream(file);
    }
}
