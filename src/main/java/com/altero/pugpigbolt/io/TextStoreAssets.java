/*
 * Reads text from an app asset instead of a file by overriding open, so TextStore.read does the
 * reading; the file given to the superclass is null.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * A read-only TextStore over a file in the app's assets.
 */
public class TextStoreAssets extends TextStore {
    private final Context context;
    private final String assetPath;

    public TextStoreAssets(Context context, String assetPath) {
        super(null);
        this.context = context;
        this.assetPath = assetPath;
    }

    @Override
    protected InputStream open() throws IOException {
        // AssetManager.open throws IOException for a missing asset, which read turns into null.
        return context.getAssets().open(assetPath);
    }
}
