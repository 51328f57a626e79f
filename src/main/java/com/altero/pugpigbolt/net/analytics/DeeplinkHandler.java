/*
 * Optional interface through which an analytics module can take a deep link.
 */
package com.altero.pugpigbolt.net.analytics;

import android.content.Context;
import android.net.Uri;

/**
 * A provider that may consume a deep link; true means it has handled the URI.
 */
public interface DeeplinkHandler {
    boolean openUri(Context context, Uri uri);
}
