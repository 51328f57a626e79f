/*
 * Connects the app to Android sharing. It maps files under the app's internal files directory to
 * content URIs for one authority, and it serves read-only file descriptors only for URIs it has
 * handed out. It also opens system choosers to share text, share a story, or add a calendar event.
 * externalUriForURL must run before openFile for the same file, because it records the URL in the
 * in-memory set that openFile checks. Story shares carry a callback broadcast, and the receiver
 * registered in the constructor turns it into an analytics event naming the chosen app's package.
 */
package com.altero.pugpigbolt.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public class Share {

    /**
     * Action of the tracking broadcast. The constructor's filter and the intent built in
     * sendShareIntent both use it, so one value serves both sides.
     */
    private final String ACTION_SHARED_STORY = "com.altero.pugpigbolt.android.Share.ACTION_SHARED_STORY";
    /**
     * Extra key that carries the story's string form from sendShareIntent to the receiver, which
     * rebuilds a Story from it.
     */
    private final String SHARED_STORY = "com.altero.pugpigbolt.android.Share.SHARE_STORY";

    private final Context context;
    private final String authority;
    /**
     * Absolute path of the files directory. Shared URL paths must start with it, and content URI
     * paths are appended to it to find the file again.
     */
    private final String basePath;

    /**
     * External forms of URLs returned by externalUriForURL. openFile serves only these. The set
     * lives in memory, so each new Share instance starts empty.
     */
    private final Set<String> whiteList = new HashSet<>();

    public Share(Context context, String authority) {
        this.context = context;
        this.authority = authority;
        this.basePath = context.getFilesDir().getAbsolutePath();

        // Tracks which app a story was shared to
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String shareJson = (intent != null) ? intent.getStringExtra(SHARED_STORY) : null;

                Parcelable chosenComp = (intent != null) ? intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT) : null;
                String chosenToPackage = null;
                if (chosenComp instanceof ComponentName) {
                    ComponentName componentName = (ComponentName)chosenComp;
                    chosenToPackage = componentName.getPackageName();
                }

                // Only broadcasts that carry a story are tracked. When the chooser sent no
                // component, the package is reported as "unknown".
                if (!TextUtils.isEmpty(shareJson)) {
                    Story story = new Story(shareJson);
                    App.getAnalytics().trackShare(null, story, story.indexInTimeline, chosenToPackage == null ? "unknown" : chosenToPackage);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(ACTION_SHARED_STORY);
        int flags = 4; // RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(context, receiver, intentFilter, flags);
    }

    public Uri externalUriForURL(URL url) {

        if (basePath == null) {
            return null;
        }
        String path = url.getPath();
        if (!path.startsWith(basePath)) {
            return null;
        }
        String suffix = path.substring(basePath.length());
        Uri uri = Uri.parse("content://" + authority() + suffix);
        if (!UriUtils.canLaunchUri(uri)) {
            return null;
        }
        // Stores the same external form that canShareURL later compares, after internalURLForUri
        // rebuilds the URL from the URI.
        whiteList.add(url.toExternalForm());
        return uri;
    }

    /**
     * Reverses the URI mapping, checks the set of handed-out URLs, then opens the file read-only.
     * It returns null on an unknown URI, an unlisted URL or a missing file; a missing file is also
     * logged.
     */
    public ParcelFileDescriptor openFile(Uri uri) {
        URL url = internalURLForUri(uri);
        if (url == null) {
            return null;
        }
        if (!canShareURL(url)) {
            return null;
        }
        String path = url.getPath();
        File file = new File(path);
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return descriptor;
        } catch (FileNotFoundException e) {
            App.getLog().w("openFile error: %s", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Guesses the MIME type from the name at the end of the URI string and returns null when the
     * extension is not recognised.
     */
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    public void sendShareIntent(Story story) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, story.getTitle());
        intent.putExtra(Intent.EXTRA_TITLE, story.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, story.getShareUrl());
        intent.setType("text/plain");

        // setPackage limits delivery of this broadcast to this app.
        Intent trackIntent = new Intent(ACTION_SHARED_STORY);
        trackIntent.setPackage(App.getAppId());
        trackIntent.putExtra(SHARED_STORY, story.toString());

        // One-shot and mutable so the chooser can add the chosen component
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with the same action and package matches an earlier PendingIntent from
        // this method. Its extras are replaced with this story's.
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0, trackIntent, flags);

        int prefix = R.string.sharing_send_to;
        String title = StringUtils.getLocalisableString(prefix);
        // The IntentSender makes the chooser send the tracking broadcast, with
        // EXTRA_CHOSEN_COMPONENT added, once the user picks a target.
        Intent chooserIntent = Intent.createChooser(intent, title, updateIntent.getIntentSender());
        // NEW_TASK lets startActivity work when the context is not an Activity.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Shares plain text without the tracking callback. Subject and title are added only when
     * shareTitle is neither null nor empty.
     */
    public void sendShareUriIntent(String shareText, String shareTitle) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if ( !TextUtils.isEmpty(shareTitle)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        }
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");

        int prefix = R.string.sharing_send_to;
        String title = StringUtils.getLocalisableString(prefix);
        Intent chooserIntent = Intent.createChooser(intent, title);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Opens an event editor through a chooser. Begin and end times are epoch milliseconds, as
     * CalendarContract expects. Null fields are left out, and the all-day extra is set only when
     * true.
     */
    public void sendCalendarIntent(String title, String location, String body, String url,
                                   boolean allDay, long beginTime, long endTime)
    {
        Intent calIntent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        if (title != null) {
            calIntent.putExtra(Events.TITLE, title);
        }
        if (location != null) {
            calIntent.putExtra(Events.EVENT_LOCATION, location);
        }
        if (body != null) {
            calIntent.putExtra(Events.DESCRIPTION, body);
        }
        if (url != null) {
            calIntent.putExtra("url", url);
        }
        if (allDay) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }

        int prefix = R.string.add_to_calendar;
        String chooserTitle = StringUtils.getLocalisableString(prefix);
        Intent chooserIntent = Intent.createChooser(calIntent, chooserTitle);
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    private URL internalURLForUri(Uri uri) {
        if (basePath == null) {
            return null;
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        if (!authority().equals(uri.getHost())) {
            return null;
        }
        return FileUtils.fileURLWithPath(basePath + uri.getPath());
    }

    private boolean canShareURL(URL url) {
        String key = url.toExternalForm();
        return whiteList.contains(key);
    }

    private String authority() {
        return authority;
    }
}
