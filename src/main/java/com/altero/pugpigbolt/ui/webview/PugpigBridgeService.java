/*
 * Exposes app services to JavaScript running in an Android WebView and pushes events back into the
 * page. Methods marked with JavascriptInterface are called from page scripts on the WebView's
 * bridge thread. They take JSON text as arguments and answer with JSON text, JSON-quoted strings
 * or plain values. Static helpers notify the page by evaluating a guarded call to a page-side
 * pugpigUpdate function. Nearly all work goes through shared App singletons such as auth,
 * analytics, the edition library, the key-value store and the consent provider. Calls that touch
 * UI are posted to the main thread.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpig.util.DateUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PugpigBridgeService {
    /**
     * These event names can be passed to postUpdate; SCRIPT_STORIES_SAVED and SCRIPT_STORIES_READ
     * are also the top-level keys of the savedStories and readStories answers.
     */
    public static final String SCRIPT_AUTHORISATION_STATUS = "authorisationStatus";
    public static final String SCRIPT_ISSUE_AUTHORISATION_STATUS = "issueAuthorisationStatus";
    public static final String SCRIPT_TIMELINES = "timelines";
    public static final String SCRIPT_STORIES_SAVED = "savedStories";
    public static final String SCRIPT_STORIES_READ = "readStories";
    public static final String REMOTE_NOTIFICATION_STATUS = "remoteNotificationStatus";
    /**
     * Returns null here, so baseUrl returns null and webviewInfo leaves out the baseUrl key
     * (org.json removes a key when it is put with null), unless a subclass overrides this.
     */
    public String rawBaseUrl() { return null; }
    /**
     * The only instance state; used by shareStory and addToCalendar.
     */
    private final ShareStory shareHelper = new ShareStory();

    /**
     * Closures are appended verbatim, so each must already be a valid JavaScript expression such
     * as JSON object text; event is placed inside single quotes without escaping. Example: event
     * storeGet with closure {"key":"a"} gives if(window.pugpigUpdate !== undefined) {
     * pugpigUpdate('storeGet', {"key":"a"}) }. The guard lets pages without pugpigUpdate ignore
     * the call instead of raising a reference error.
     */
    public static String getUpdateScriptFor(String event, String... closures) {
        StringBuilder builder = new StringBuilder("if(window.pugpigUpdate !== undefined) { pugpigUpdate('" + event + "'");
        for (String c : closures) {
            builder.append(", ").append(c);
        }
        return builder.append(") }").toString();
    }

    public static void postUpdate(WebView webView, String event, String... closures) {
        // A null view is skipped silently, so callers may post to a WebView that has already gone
        // away.
        if(webView == null) return;

        String raw = getUpdateScriptFor(event, closures);
        // The result callback is null, so whatever the script returns is discarded. WebView
        // expects evaluateJavascript on its UI thread, so callers should run this on the main
        // thread.
        webView.evaluateJavascript(raw, null);
    }

    public static void postKeystoreUpdate(WebView view, String key) {
        // A null or empty key posts nothing.
        if (view == null || TextUtils.isEmpty(key)) return;

        // Building the closure with JSONObject escapes the key, so quotes or backslashes in it
        // cannot break the generated script.
        JSONObject closureObject = new JSONObject();
        JSONUtils.put(closureObject, "key", key);
        String closure = closureObject.toString();
        postUpdate(view, "storeGet", closure);
    }

    @android.webkit.JavascriptInterface
    public String authorisationStatus() {
        Auth app = App.getAuth();
        JSONObject output = new JSONObject();
        JSONUtils.put(output, "state", app.hasAccess() ? "active" : "inactive");
        JSONUtils.put(output, "message", app.subscriptionMessage());
        JSONUtils.put(output, "eligibleForStorePurchase", app.isEligibleForStoreSubscriptionPurchase());
        JSONUtils.put(output, "eligibleForSubscriptionUpgrade", app.isSubscriptionUpgradeAvailable());
        JSONUtils.put(output, "store", app.activeStoreName());
        JSONUtils.put(output, "token", app.activeThirdPartyToken());

        Map<String, Object> customUserInfo = new HashMap<>();
        Map<String,String> userInfo = app.userInfo();
        // Only keys that start with Auth.CustomAttributeScheme are copied, and they keep the
        // prefix. For example, a plain email key is dropped.
        for (String key : userInfo.keySet()) {
            if (key.startsWith(Auth.CustomAttributeScheme)) {
                customUserInfo.put(key, userInfo.get(key));
            }
        }
        JSONObject userInfoJsonDictionary = new JSONObject(customUserInfo);
        JSONUtils.put(output, "userInfo", userInfoJsonDictionary);
        return output.toString();
    }

    @android.webkit.JavascriptInterface
    public String issueAuthorisationStatus(String json) {
        JSONArray array = JSONUtils.parseArray(json);
        JSONObject result = new JSONObject();

        for (int i = 0; i < array.length(); ++i) {
            String feedId = array.optString(i);

            try {
                // A failed put skips only this id; the remaining ids are still processed.
                result.put(feedId, App.getAuth().isAuthorisedForFeed(feedId));
            } catch(JSONException e) { }
        }

        return result.toString();
    }

    @android.webkit.JavascriptInterface
    public String userInfo() {
        // Unlike authorisationStatus, this returns every user info entry without filtering by
        // prefix.
        JSONObject result = new JSONObject(App.getAuth().userInfo());
        return result.toString();
    }

    @android.webkit.JavascriptInterface
    public void openImageGallery(String json) {
        // When no activity is in the foreground the request is dropped. The fragment is started
        // through runOnUiThread because bridge calls do not arrive on the UI thread.
        final Activity activity = App.foregroundActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> ImageGalleryFragment.start(activity, json, null));
        }
    }

    @android.webkit.JavascriptInterface
    public void trackAnalyticsEvent(String eventName) {
        // Only the event name is forwarded; the three extra arguments are always null.
        App.getAnalytics().trackSendJSONAnalyticsEvent(eventName, null, null, null);
    }

    @android.webkit.JavascriptInterface
    public void setAnalyticsCustomTag(String tagJsonString) {
        // Expects {"name": ..., "values": [...]}. A missing name or values array throws
        // JSONException, which is swallowed, so no tag is set.
        try {
            JSONObject tagJson = new JSONObject(tagJsonString);
            String tagName = tagJson.getString("name");
            JSONArray tagValuesJsonArray = tagJson.getJSONArray("values");
            ArrayList<String> tagValues = JSONUtils.getStringArrayList(tagValuesJsonArray);
            App.getAnalytics().setCustomTag(tagName, tagValues);
        } catch (JSONException error) { /* noop */ }
    }

    @android.webkit.JavascriptInterface
    public void logInfo(String message) {
        // Null or empty messages are not logged.
        if (TextUtils.isEmpty(message)) return;

        App.getLog().i(message);
    }

    @android.webkit.JavascriptInterface
    public String webviewInfo() {
        try {
            JSONObject output = new JSONObject();
            String baseUrl = rawBaseUrl();
            output.put("baseUrl", baseUrl);

            JSONObject locale = new JSONObject();
            locale.put("locale", BoltBundle.activeBundle.localeTag);
            locale.put("direction", LayoutDirectionUtils.directionString());
            output.put("localeInfo", locale);

            JSONArray sets = new JSONArray();
            for (String setName: App.getTimelineSets()) {
                sets.put(setName);
            }
            output.put("collectionSets", sets);
            output.put("debugLogs", AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG));
            return output.toString();
        } catch (JSONException err) {
            // On a JSON failure this returns an empty string rather than JSON, so page scripts
            // must handle a non-JSON answer.
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public String baseUrl() {
        String baseUrl = rawBaseUrl();
        // The URL is returned as a quoted JavaScript string literal with escapes, so the page can
        // parse it as JSON; a null URL is returned as null.
        return baseUrl == null ? null : JSONObject.quote(baseUrl);
    }

    @android.webkit.JavascriptInterface
    public String localeInfo() {
        try {
            JSONObject result = new JSONObject();
            result.put("locale", BoltBundle.activeBundle.localeTag);
            result.put("direction", LayoutDirectionUtils.directionString());
            return result.toString();
        } catch (JSONException err) {
            return "";
        }
    }

    @android.webkit.JavascriptInterface
    public String localizableString(String string) {
        String localized = "";
        try {
            final JSONObject json = JSONUtils.parse(string);
            final ArrayList<String> componentParams = JSONUtils.getStringArrayList(json.optJSONArray("params"));
            final String key = json.optString("stringId");

            localized = StringUtils.getNamedLocalisableString(key, componentParams.toArray());
        } catch (IllegalFormatException ignored) { }

        return JSONObject.quote(localized);
    }

    @android.webkit.JavascriptInterface
    public String localizableQuantityString(String string) {
        String localized = "";
        try {
            final JSONObject json = JSONUtils.parse(string);
            final ArrayList<Object> componentParams = JSONUtils.getObjectArrayList(json.optJSONArray("params"));
            final String key = json.optString("stringId");

            localized = StringUtils.getLocalisableQuantityString(key, componentParams.toArray());

        } catch (NumberFormatException | IllegalFormatException ignored) { }

        return JSONObject.quote(localized);
    }

    @android.webkit.JavascriptInterface
    public String localizableRelativeTimeString(String string) {
        String localized = "";
        try {
            final JSONObject json = JSONUtils.parse(string);
            final String key = json.optString("stringId");
            Date date = DateUtils.parseISO8601DateTime(json.optString("datetime"));
            ArrayList<String> params = JSONUtils.getStringArrayList(json.optJSONArray("params"));
            params.add(0, DateUtils.relativeTimeString(date));
            localized = StringUtils.getNamedLocalisableString(key, params.toArray());
        } catch (IllegalFormatException ignored) { }

        return JSONObject.quote(localized);
    }

    /**
     * Maps short, medium, long and full to DateFormat style constants. Any other name returns
     * null, which the caller treats as an unknown placeholder.
     */
    private static Integer dateFormatStyle(String style) {
        switch (style) {
            case "short":   return DateFormat.SHORT;
            case "medium":  return DateFormat.MEDIUM;
            case "long":    return DateFormat.LONG;
            case "full":    return DateFormat.FULL;
        }

        return null;
    }

    @android.webkit.JavascriptInterface
    public String localizableDateTimeString(String string) {
        String localized = "";
        try {
            final JSONObject json = JSONUtils.parse(string);
            final String key = json.optString("stringId");
            Date date = DateUtils.parseISO8601DateTime(json.optString("datetime"));

            localized = StringUtils.getNamedLocalisableStringWithSubstitutions(key, substitutionKey -> {
                // The limit of 3 caps the split at three chunks. For example,
                // datetime.short.short.x gives [datetime, short, short.x], and short.x then fails
                // dateFormatStyle.
                String[] chunks = substitutionKey.split("\\.", 3); // Converting from => datetime.short.short
                // A key without a dot, such as date, cannot name a style and is left as a
                // placeholder.
                if(chunks.length < 2) {
                    return "{{" + substitutionKey + "}}";
                }

                Integer dateStyle = dateFormatStyle(chunks[1]);
                if(dateStyle == null) {
                    return "{{" + substitutionKey + "}}";
                }

                DateFormat dateFormat = null;
                switch(chunks[0]) {
                    case "date":
                        // Date and time keys take exactly two chunks, so date.short.short is left
                        // as a placeholder.
                        if(chunks.length == 2) {
                            dateFormat = DateFormat.getDateInstance(dateStyle, BoltBundle.activeBundle.preferredLocale);
                        } else {
                            return "{{" + substitutionKey + "}}";
                        }
                        break;
                    case "time":
                        if(chunks.length == 2) {
                            dateFormat = DateFormat.getTimeInstance(dateStyle, BoltBundle.activeBundle.preferredLocale);
                        } else {
                            return "{{" + substitutionKey + "}}";
                        }
                        break;
                    case "datetime":
                        // Datetime needs both styles. For example, datetime.medium.short formats a
                        // medium date with a short time.
                        if(chunks.length == 3) {
                            Integer timeStyle = dateFormatStyle(chunks[2]);
                            if(timeStyle == null) {
                                return "{{" + substitutionKey + "}}";
                            }

                            dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, BoltBundle.activeBundle.preferredLocale);
                        } else {
                            return "{{" + substitutionKey + "}}";
                        }
                        break;
                    default:
                        return "{{" + substitutionKey + "}}";
                }

                return dateFormat.format(date);
            });
        } catch (IllegalFormatException ignored) { }

        return JSONObject.quote(localized);
    }

    @android.webkit.JavascriptInterface
    public String localizableStringWithPriceSubstitutions(String string) {
        String localized = "";
        if(App.getAuth() != null && App.getAuth().isStoreEnabled() && App.getAuth().hasActiveStoreSubscriptions()) {
            try {
                final JSONObject json = JSONUtils.parse(string);
                final String key = json.optString("stringId");
                localized = StringUtils.getNamedLocalisableStringWithSubstitutions(key, App.getAuth().productPricingSubstitutions());
            } catch (IllegalFormatException e) { }
        }

        return JSONObject.quote(localized);
    }

    @android.webkit.JavascriptInterface
    public void openEdition(String descriptor) {
        final JSONObject object = JSONUtils.parse(descriptor);
        final String editionId = object.optString("editionId");
        final boolean shouldDownload = object.optBoolean("autoDownload", true);
        final boolean shouldUseDedicatedTimeline = object.optBoolean("skipTimeline", false);
        final String partition = object.optString("partition");

        if (!TextUtils.isEmpty(editionId)) {
            final Activity foregroundActivity = App.foregroundActivity();

            if (foregroundActivity != null) {
                if (shouldDownload) {
                    // The download is started before navigating, so it runs alongside the
                    // navigation.
                    App.getEditionLibrary().download(editionId, DownloadMethod.User);
                }

                if (shouldUseDedicatedTimeline) {
                    NavGraphDirections.ActionGlobalContentGroup action =
                            NavGraphDirections.actionGlobalContentGroup();
                    action.setSourceScreen("/Timeline");
                    action.setFeedId(editionId);
                    // This lookup runs synchronously on the bridge thread. When it returns null,
                    // the code navigates without any story JSON.
                    FeedReference ref = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);

                    if (ref != null) {
                        // The saved user state for this edition, which may hold the last story URL
                        // and partition, decides which story the page opens on.
                        final EditionLibrary.EditionUserState state = App.getEditionLibrary().getEditionUserState().get(editionId);

                        // The feed fetch is limited by a Timeout(2), and the story choice runs on
                        // the main thread so navigation can follow directly.
                        StoriesFeed.fetch(ref, new Timeout(2), response -> App.runOnMainThread(() -> {
                            Predicate<Story> predicate;
                            List<Story> articles = response.getArticles();
                            final String storyURL = state != null ? state.getStoryURL() : null;

                            // With a saved story URL, the match needs an equal absolute URL. It
                            // also needs an equal partition, but only when the saved partition is
                            // non-empty.
                            if (!TextUtils.isEmpty(storyURL)) {
                                predicate = story -> !TextUtils.isEmpty(story.getAbsoluteUrl()) &&
                                        storyURL.equals(story.getAbsoluteUrl()) &&
                                        (TextUtils.isEmpty(state.getPartition()) || state.getPartition().equals(story.getPartition()));
                            } else {
                                // The saved partition wins over the descriptor's partition. For
                                // example, a saved partition of "" with a descriptor partition of
                                // p1 targets p1. An empty target accepts the first story that has
                                // a URL.
                                final String targetPartition = state != null && !TextUtils.isEmpty(state.getPartition()) ? state.getPartition() : partition;
                                predicate = story -> !TextUtils.isEmpty(story.getUrl()) &&
                                        (TextUtils.isEmpty(targetPartition) || targetPartition.equals(story.getPartition()));
                            }

                            Optional<Story> story = articles.stream().filter(predicate)
                                    .findFirst();

                            // When no story matches, this falls back to the first story with a
                            // URL. When there is none, the action carries no story JSON.
                            if (story.isEmpty()) {
                                story = articles.stream().filter(story1 -> !TextUtils.isEmpty(story1.getUrl())).findFirst();
                            }
                            if (story.isPresent()) {
                                action.setJson(story.get().jsonAugmentedStory.toString());
                            }

                            action.setFeedId(editionId);
                            action.setRetainCarouselState(true);
                            // Navigation happens only when the activity captured at call time is a
                            // TabContainerActivity; otherwise the request ends silently.
                            if (foregroundActivity instanceof TabContainerActivity) {
                                TabContainerActivity activity = (TabContainerActivity) foregroundActivity;
                                activity.navigate(action);
                            }
                        }));
                    } else {
                        App.runOnMainThread(() -> {
                            if(foregroundActivity instanceof TabContainerActivity) {
                                TabContainerActivity activity = (TabContainerActivity) foregroundActivity;
                                activity.navigate(action);
                            }
                        });
                    }
                } else {
                    App.runOnMainThread(() -> {
                        Intent intent = new Intent(foregroundActivity, TabContainerActivity.class);
                        final Uri deepLink = new Uri.Builder()
                                .scheme("https")
                                .encodedAuthority(App.getLiveDomain())
                                .path(String.format("/d/id-%s", editionId))
                                .build();
                        intent.setData(deepLink);
                        // This extra asks the target to keep its carousel state, matching
                        // setRetainCarouselState in the other branch.
                        intent.putExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL", true);
                        foregroundActivity.startActivity(intent);
                    });
                }

                // This runs on the bridge thread, so it executes before the posted navigation and
                // in every branch that has a foreground activity.
                App.getEditionLibrary().updateLastReadDate(editionId);
            }
        }

    }

    @android.webkit.JavascriptInterface
    public void deleteEdition(String descriptor) {
        final String editionId = JSONUtils.parse(descriptor).optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().undownload(editionId);
        }
    }

    @android.webkit.JavascriptInterface
    public void startEditionDownload(String descriptor) {
        final String editionId = JSONUtils.parse(descriptor).optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().download(editionId, DownloadMethod.User);
        }
    }

    @android.webkit.JavascriptInterface
    public void cancelEditionDownload(String descriptor) {
        final String editionId = JSONUtils.parse(descriptor).optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            App.getEditionLibrary().cancelEditionDownload(editionId);
        }
    }

    @android.webkit.JavascriptInterface
    public String timeline(String descriptor) {
        final String editionId = JSONUtils.parse(descriptor).optString("editionId");
        if (!TextUtils.isEmpty(editionId)) {
            FeedReference feedReference = App.getCatalogFeed().getFeedByFeedIdSynchronously(editionId);

            if (feedReference != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("ref", feedReference.rawEntry);
                    EditionLibrary.DownloadProgress progress = App.getEditionLibrary().progress(editionId);
                    result.put("progress", progress.getProgress());
                    result.put("state", progress.isDownloading() ? "downloading" : "idle");

                    String error = progress.getDownloadError();
                    if (!TextUtils.isEmpty(error)) {
                        // While the device is offline, any raw download error is replaced with the
                        // localised not-online message.
                        if (!App.getDevice().isConnected()) {
                            error = StringUtils.getLocalisableString(R.string.not_online_message);
                        }

                        result.put("downloadError", error);
                    }

                    return result.toString();
                } catch (JSONException err) { /* Noop */ }
            }
        }

        return "";
    }

    @android.webkit.JavascriptInterface
    public String rewriteURLUsingExternalDomainSettings(String urlString) {
        try {
            return JSONObject.quote(WebViewHelper.injectConfigQueryParamsForUrl(JSONUtils.unstringifyRawString(urlString)));
        } catch (Exception e) {
            return JSONObject.quote(urlString);
        }
    }

    @android.webkit.JavascriptInterface
    public void shareStory(String raw) {
        if (raw != null) {
            Story story = new Story(raw);
            shareHelper.shareItem(story);
        }
    }

    @android.webkit.JavascriptInterface
    public void share(String descriptor) {
        final JSONObject object = JSONUtils.parse(descriptor);
        final String url = object.optString("url");
        if (!TextUtils.isEmpty(url)) {
            final String title = object.optString("title");
            App.runOnMainThread(() -> App.getShare().sendShareUriIntent(url, title));
        }
    }

    @android.webkit.JavascriptInterface
    public void addToCalendar(String raw) {
        if (raw != null) {
            Story story = new Story(raw);
            shareHelper.addToCalendar(story);
        }
    }

    @android.webkit.JavascriptInterface
    public void openBrowser(String url) {
        String rawUrl = JSONUtils.unstringifyRawString(url);

        if (!TextUtils.isEmpty(rawUrl)) {
            UriUtils.launchCustomTabActivityUri(App.topmostActivity(), Uri.parse(rawUrl));
        }
    }

    @android.webkit.JavascriptInterface
    public String savedStories() {
        // The wrapper is built by string concatenation, so the story manager's output must already
        // be valid JSON array text.
        return "{\"" + SCRIPT_STORIES_SAVED + "\": " + StoryManager.getSavedStoriesForTimelineBridge() + "}";
    }

    @android.webkit.JavascriptInterface
    public String readStories() {
        return "{\"" + SCRIPT_STORIES_READ + "\": " + StoryManager.getReadArrayString() + "}";
    }

    @android.webkit.JavascriptInterface
    public void setSaved(String raw) {
        if (raw != null) {
            JSONObject object = JSONUtils.parse(raw);
            JSONObject storyObject = object.optJSONObject("story");

            if (storyObject != null) {
                Story story = new Story(storyObject);
                boolean isSaved = object.optBoolean("saved", StoryManager.isSaved(story));

                if (isSaved) {
                    StoryManager.addToSaved(story, null);
                } else {
                    StoryManager.removeFromSaved(story, null);
                }

                AppUtils.vibrate();
            }
        }
    }

    @android.webkit.JavascriptInterface
    public String storeGet(String objectKey) {
        // The key arrives as a JSON string literal; an empty key returns null instead of a quoted
        // value.
        String actualKey = JSONUtils.unstringifyRawString(objectKey);

        if (TextUtils.isEmpty(actualKey)) return null;

        String objectString = App.INSTANCE.kvStore.get(actualKey);
        return JSONObject.quote(objectString);
    }

    @android.webkit.JavascriptInterface
    public void storeSet(String payload) {
        JSONObject object = JSONUtils.parse(payload);
        String objectKey = object.optString("key");
        Object value = object.opt("value");
        String objectValue = value instanceof String ? (String)value : null;

        App.INSTANCE.kvStore.set(objectKey, objectValue);
    }

    @android.webkit.JavascriptInterface
    public String pushUserIdentifier() {
        String userIdentifier = App.getAnalytics().pushDispatcher.getPushUserIdentifier();
        // A null identifier is returned as a quoted empty string, so the page always receives a
        // string.
        return JSONObject.quote(userIdentifier == null ? "" : userIdentifier);
    }

    /**
     * This is static, so native code can check permission without a bridge instance. It returns
     * false when there is no context.
     */
    public static Boolean remoteNotificationStatus() {
        Context context = App.getContext();
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @android.webkit.JavascriptInterface
    public String areRemoteNotificationsEnabled() {
        // The answer is plain text, true or false, not a quoted string.
        return String.valueOf(remoteNotificationStatus());
    }

    @android.webkit.JavascriptInterface
    public String actionProviderNames() {
        // Answers a JSON array of the analytics action provider names.
        JSONArray array = new JSONArray();
        for (String description : App.getAnalytics().actionProviderNames()) {
            array.put(description);
        }
        return array.toString();
    }

    /**
     * Reads providerName, parameters and callbackName from the JSON and hands the WebView to the
     * analytics action, so the provider can call back into the page by name.
     */
    protected boolean providerAction(WebView webView, String raw) {
        JSONObject object = JSONUtils.parse(raw);
        String providerName = object.optString("providerName");
        JSONObject parameters = object.optJSONObject("parameters");
        String callbackName = object.optString("callbackName");

        return App.getAnalytics().runScriptAction(providerName, parameters, webView, callbackName);
    }

    @android.webkit.JavascriptInterface
    public boolean providerAction(String raw) {
        return false;
    }

    @android.webkit.JavascriptInterface
    public void vibrate() {
        AppUtils.vibrate();
    }

    @android.webkit.JavascriptInterface
    public void fireToast(String msg) {
        // TODO: Implement fireToast
    }

    @android.webkit.JavascriptInterface
    public void openAudioPlayer() {
        // TODO: Implement openAudioPlayer
    }

    @android.webkit.JavascriptInterface
    public void playAudio(String descriptor) {
        // TODO: Implement playAudio
    }

    @android.webkit.JavascriptInterface
    public void queueAudio(String descriptor) {
        // TODO: Implement queueAudio
    }

    @android.webkit.JavascriptInterface
    public void showToolTip(String target) {
        // TODO: Implement showToolTip
    }

    @android.webkit.JavascriptInterface
    public String getConsentData(String json) {
        String result = "";

        if(App.INSTANCE.consentProvider != null) {
            json = JSONUtils.unstringifyRawString(json);
            result = App.INSTANCE.consentProvider.getConsentData(json);
        }

        return JSONObject.quote(result);
    }

    @android.webkit.JavascriptInterface
    public String getConsentStatus() {
        // Without a provider this reports no_provider. The enum name is returned quoted, for
        // example "no_provider".
        ConsentProvider.Status status = ConsentProvider.Status.no_provider;
        if(App.INSTANCE.consentProvider != null) {
            status = App.INSTANCE.consentProvider.getConsentStatus();
        }

        return JSONObject.quote(status.toString());
    }
}
