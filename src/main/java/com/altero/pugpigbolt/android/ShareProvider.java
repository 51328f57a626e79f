/*
 * Content provider that answers file-open and MIME-type requests by passing the URI to
 * App.getShare(), so that object decides what can be read and how. Query, insert, delete and
 * update do nothing and return null or 0.
 */
package com.altero.pugpigbolt.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.altero.pugpigbolt.App;

/**
 * Serves the files that Share hands out as content URIs. Providers are created before
 * Application.onCreate, so App is only reached when a request arrives.
 */
public class ShareProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returns true to report a successful load; no setup happens here because App may not be
        // initialised yet.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The mode argument is not passed on, so the result depends on the URI alone.
        return App.getShare().openFile(uri);
    }

    @Override
    public String getType(Uri uri) {
        return App.getShare().getType(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
