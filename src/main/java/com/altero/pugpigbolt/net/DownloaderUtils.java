/*
 * Three ways to consume an OkHttp response body: decode it into a bitmap, read it as a string, or
 * copy it to a temporary file. Each closes the body with try-with-resources, so the body cannot be
 * read again afterwards. decodeBitmapFromResponse and saveRawResponse log failures and give null
 * instead of throwing; getBodyFromResponse lets IOException through to the caller.
 */
package com.altero.pugpigbolt.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Helpers that consume and close the body of a downloaded response.
 */
public class DownloaderUtils {

    /**
     * Calls back on the calling thread with the decoded image, scaled down to fit requiredSize when
     * one is given, or with null when there is no response or it cannot be decoded.
     */
    public static void decodeBitmapFromResponse(Response response, Size requiredSize, IRunnableWith<Bitmap> completion) {
        Bitmap bitmap = null;
        if (response != null) {
            try (ResponseBody body = response.body()) {
                byte[] bytes = body.bytes();
                // The bytes are held in memory so two fresh streams can be made over them, one for
                // loadBitmapOptions and one for loadScaledBitmap.
                bitmap = (requiredSize == null) ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length)
                        : BitmapUtils.loadScaledBitmap(new ByteArrayInputStream(bytes),
                                BitmapUtils.loadBitmapOptions(new ByteArrayInputStream(bytes)),
                                requiredSize.getWidth(), requiredSize.getHeight());
            } catch (Exception e) {
                // Any exception, including a missing body, ends as a logged warning and a null
                // bitmap.
                App.getLog().w("Bitmap decode failed for %s: %s", response.request().url(), e.getLocalizedMessage());
            }
        }
        // completion runs exactly once on every path, even for a null response.
        completion.run(bitmap);
    }

    public static String getBodyFromResponse(Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            // A null body gives null rather than an exception.
            return (body != null) ? body.string() : null;
        }
    }

    /**
     * Writes the body to a new file in the app's cache directory; the caller deletes it. Returns
     * null when the body cannot be saved.
     */
    public static File saveRawResponse(Response response, String extension) {
        try (ResponseBody body = response.body()) {
            // createTempFile adds a unique part to the name so files do not clash, and it creates
            // the empty file, which is why the copy needs REPLACE_EXISTING.
            File file = File.createTempFile("response", "." + extension, App.getContext().getCacheDir());
            Files.copy(body.byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (Exception e) {
            App.getLog().w("Saving response for %s failed: %s", response.request().url(), e.getLocalizedMessage());
            return null;
        }
    }
}
