/*
 * Loading is a two-pass decode: loadBitmapOptions reads only the size, then loadScaledBitmap picks
 * a subsample from it on a second, fresh stream, since each call closes its stream.
 * sourceImageFromSourceSet chooses which URL to fetch for this screen, and createSolidBitmap makes
 * a filled bitmap.
 */
package com.altero.pugpigbolt.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * One entry of a source set: its URL and the pixel density it is meant for.
     */
    public static class SourceImage {
        public final String url;
        public final float density;

        SourceImage(String url, float density) {
            this.url = url;
            this.density = density;
        }
    }

    /**
     * Reads only the image bounds, then closes the stream.
     */
    public static BitmapFactory.Options loadBitmapOptions(InputStream stream) throws IOException {
        try (InputStream input = stream) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // In bounds-only mode no pixels are allocated; only outWidth and outHeight are filled
            // in.
            BitmapFactory.decodeStream(input, null, options);
            return options;
        }
    }

    /**
     * Decodes with a power-of-two subsampling so that the image is at most the given size, using
     * the bounds in options (null options decode at full size), then closes the stream.
     */
    public static Bitmap loadScaledBitmap(InputStream stream, BitmapFactory.Options options, int maxWidth, int maxHeight) throws IOException {
        try (InputStream input = stream) {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = 1;
            // Doubles the sample size until both reduced sides fit. For example, 4000 by 3000 with
            // a 1000 by 1000 limit tries 1, 2, then 4, which gives 1000 by 750.
            while (options != null && (options.outWidth / decodeOptions.inSampleSize > maxWidth
                    || options.outHeight / decodeOptions.inSampleSize > maxHeight)) {
                decodeOptions.inSampleSize *= 2;
            }
            return BitmapFactory.decodeStream(input, null, decodeOptions);
        }
    }

    public static Bitmap createSolidBitmap(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel with colour, alpha included, since ARGB_8888 keeps an alpha channel.
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /**
     * Picks from an HTML source set ("a.png 1x, b.png 2x", or a single URL) the entry with the
     * lowest density that covers the screen density, else the densest entry.
     */
    public static SourceImage sourceImageFromSourceSet(String sourceSet) {
        float screenDensity = Resources.getSystem().getDisplayMetrics().density;
        SourceImage best = null;
        // Entries split on commas with any surrounding whitespace. Within an entry, the first
        // token is the URL; a second token without a trailing x, such as a width descriptor,
        // counts as density 1.
        for (String entry : sourceSet.trim().split("\\s*,\\s*")) {
            String[] parts = entry.split("\\s+");
            float density = parts.length > 1 && parts[1].endsWith("x") ? Float.parseFloat(parts[1].substring(0, parts[1].length() - 1)) : 1;
            SourceImage candidate = new SourceImage(parts[0], density);
            // Example at density 2: the order 3x, 2x, 1x keeps 3x, switches to 2x as the lower
            // density that still covers 2, then ignores 1x. With 1x, 2x, 3x at density 2.625, each
            // denser entry wins, ending at 3x.
            if (best == null
                    || (best.density < screenDensity && candidate.density > best.density)
                    || (candidate.density >= screenDensity && candidate.density < best.density)) {
                best = candidate;
            }
        }
        return best;
    }
}
