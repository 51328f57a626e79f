/*
 * Turns feed entries from JSON into references that carry resolved URLs, store product
 * identifiers, categories, light and dark themes, timeline groupings and subscription limits for
 * the active store. They also answer visibility, filter and taxonomy questions from the kept raw
 * entry. Static factories build references from a catalog's "timelines" array, a Base64 export
 * string, followed taxonomy IDs or a NUL-separated bundle string. All but the bundle path keep
 * only entries that pass isValid. Static maps, loaded lazily from two text stores and rewritten on
 * each change, record recently viewed feeds and the last stories viewed per feed. A further static
 * path merges the per-tab feed order and enabled flags saved in user preferences with the feeds
 * the catalog now offers.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so every instance comes from one of the static factories or from
 * feedFromBundleString.
 */
public class FeedReference {

    public final URL baseUrl;
    public final URL url;
    /**
     * Null when the entry has no "direct_url"; otherwise it is resolved against baseUrl in the
     * same way as url.
     */
    public final URL directUrl;
    public final String identifier;
    public final URL    imageURL;
    public final String title;
    public final boolean isDraft;
    /**
     * Filled from the "productidentifiers" object; a pair whose key or value is empty is skipped.
     */
    public final Map<String, String> storeIdentifiers = new HashMap<>();
    public final List<Category> categories;
    public final JSONObject rawEntry;
    public final URLRewriter urlRewriter;
    /**
     * Read from "cost" with a default of "Sample"; isPaid compares it with "paid", ignoring case.
     */
    public final String cost;
    public final String dfpAdUnitId;
    public final String[] dfpAdContentUrls;
    /**
     * A list, so the first-seen order of "timeline_groups" is kept while repeats are dropped.
     */
    public final List<String> timelineGroups = new ArrayList<>();
    public final Set<String> timelineSets = new HashSet<>();
    public final Set<String> collectionParents = new HashSet<>();
    public final String collectionType;

    /**
     * Null means the entry sets no limit for the active store. hasSubscriptions is therefore false
     * only when that store's array exists but holds no non-empty names.
     */
    private final Set<String> subscriptions;
    public boolean hasSubscriptions() {
        if (subscriptions == null) {
            // If there are no subscription records for this reference, then it is unrestricted
            return true;
        }
        return (subscriptions.size() > 0);
    }

    /**
     * Built on the first taxonomy() call and cached from then on.
     */
    private Map<String, String[]> taxonomy;

    private final FeedTheme lightTheme;
    private final FeedTheme darkTheme;


    // Treat history of views as Hash of feed IDs with entry date
    private static HashMap<String, String> viewedFeedIds;
    /**
     * Holds a JSON array of [feedId, millisString] pairs, in the shape shown above
     * getViewedArrayString.
     */
    private static final TextStore viewedTextStore = App.INSTANCE.getTextStore("viewed_feeds.json");
    // Contains a record of all stories viewed within any feed
    private static HashMap<String, ArrayList<Pair<String , Long>>> viewedFeedStoryIds;
    /**
     * Holds a JSON array of objects shaped {"feedId": id, "activity": [{"storyId": id,
     * "timestamp": millis}]}.
     */
    private static final TextStore feedsActivityStore = App.INSTANCE.getTextStore("feeds_activity.json");

    /**
     * A missing field yields null or a default, not an error; callers run isValid afterwards to
     * drop entries without an id, title or feed URL. url is assigned before urlRewriter is built
     * because the rewriter takes url's path.
     */
    private FeedReference(@NonNull URL baseUrl, @NonNull JSONObject rawEntry) {
        this.identifier = JSONUtils.string(rawEntry, "id", null);

        // Register any internal identifiers
        JSONObject identifiersObj = rawEntry.optJSONObject("productidentifiers");
        if (identifiersObj != null) {
            Iterator<String> i = identifiersObj.keys();

            while (i.hasNext()) {
                String key = i.next();
                String value = identifiersObj.optString(key);

                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    this.storeIdentifiers.put(key, value);
                }
            }
        }

        this.title = JSONUtils.string(rawEntry, "title", null);

        this.baseUrl = baseUrl;
        // A relative "feed" value becomes absolute against baseUrl, so two entries with the same
        // relative feed path resolve differently under different catalogs.
        this.url = URLUtils.URLWithString(JSONUtils.string(rawEntry, "feed", null), baseUrl);

        String strUrl = JSONUtils.string(rawEntry, "direct_url", null);
        this.directUrl = (strUrl != null ? URLUtils.URLWithString(strUrl, baseUrl) : null);

        this.imageURL = URLUtils.URLWithString(JSONUtils.string(rawEntry, "image", null), baseUrl);
        this.isDraft = rawEntry.optBoolean("draft");

        // TODO: We'd expect this to default to "Free" not "Sample", right?
        this.cost = rawEntry.optString("cost", "Sample");

        this.dfpAdUnitId = JSONUtils.string(rawEntry, "dfpadunitid", null);
        JSONArray dfpAdUnitArray = rawEntry.optJSONArray("dfpadcontenturls");
        // A missing "dfpadcontenturls" array gives null, which keeps an absent list apart from an
        // empty one.
        this.dfpAdContentUrls = (dfpAdUnitArray == null ? null : JSONUtils.toStringArray(dfpAdUnitArray));

        this.collectionType = rawEntry.optString("collection_type", "");

        // A FeedTheme is built for each mode even when the JSON for it is absent, so getTheme
        // returns an object whose getters fall back to the app theme.
        JSONObject themes = rawEntry.optJSONObject("themes");
        JSONObject lightTheme = (themes != null ? themes.optJSONObject("light") : null);
        this.lightTheme = new FeedTheme(lightTheme, baseUrl);
        JSONObject darkTheme = (lightTheme != null ? themes.optJSONObject("dark") : null);
        this.darkTheme = new FeedTheme(darkTheme, baseUrl);

        this.categories = Category.fromJSONArray(rawEntry.optJSONArray("categories"));

        this.rawEntry = rawEntry;

        // The rewriter pairs the app-wide source and local base URLs with this feed's path, or
        // with "/" when url did not resolve.
        this.urlRewriter = new URLRewriter(App.INSTANCE.sourceBaseUrl, App.INSTANCE.localBaseUrl, (url != null ? url.getPath() : "/"));

        JSONArray timelineGroups = rawEntry.optJSONArray("timeline_groups");
        if (timelineGroups != null) {
            // The set gives a quick repeat check while the list keeps order; for example
            // ["a","b","a"] becomes [a, b].
            HashSet<String> uniqueStrings = new HashSet<>();

            for (int i = 0; i < timelineGroups.length(); i++) {
                String groupId = timelineGroups.optString(i);

                if ((groupId != null) && (!uniqueStrings.contains(groupId))) {
                    uniqueStrings.add(groupId);
                    this.timelineGroups.add(groupId);
                }
            }
        }

        collectionParents.addAll(JSONUtils.getStringArrayList(rawEntry.optJSONArray("collection_parents")));

        JSONArray timelineSets = rawEntry.optJSONArray("timeline_sets");
        if (timelineSets != null) {
            for (int i = 0; i < timelineSets.length(); i++) {
                String timelineSet = timelineSets.optString(i);
                if (!TextUtils.isEmpty(timelineSet)) {
                    this.timelineSets.add(timelineSet);
                }
            }
        }

        JSONObject subscriptions = rawEntry.optJSONObject("subscriptions");
        if (subscriptions != null) {
            // Only the array keyed by the currently active store name counts; lists for other
            // stores are ignored.
            JSONArray authRestrictsArray = subscriptions.optJSONArray(App.getAuth().activeStoreName());

            // `null` means unrestricted
            this.subscriptions = (authRestrictsArray != null ? new HashSet<>() : null);

            if (authRestrictsArray != null) {
                for (int i = 0; i < authRestrictsArray.length(); i++) {
                    String store = authRestrictsArray.optString(i);
                    if (!TextUtils.isEmpty(store)) {
                        this.subscriptions.add(store);
                    }
                }
            }
        } else {
            this.subscriptions = null;
        }
    }


    // MARK: - Recently Viewed


    private static void initViewedFeeds() {
        // The map is assigned before anything else, so the getViewedArrayString call below sees it
        // as non-null and does not call back into this method.
        viewedFeedIds = new HashMap<>();

        JSONArray recentArray;
        String recentString = viewedTextStore.read();
        if (!TextUtils.isEmpty(recentString)) {
            recentArray = JSONUtils.parseArray(recentString);
        } else {
            recentArray = new JSONArray();
        }

        for (int i = 0; i < recentArray.length(); i++) {
            JSONArray entry = JSONUtils.getJSONArray(recentArray, i);
            // An entry that is not exactly a two-element array is skipped, and so it disappears
            // when the list is rewritten below.
            if (entry.length() == 2) {

                // If a feed has been stored for 3 or more days, then remove it from the list
                String matchId = JSONUtils.string(entry, 0);
                String dateString = JSONUtils.string(entry, 1);

                // A date that does not parse as a long is dropped silently, and the rewrite below
                // removes it from the store.
                try {
                    long dateMillis = Long.parseLong(dateString);
                    long nowMillis = (new Date()).getTime();
                    long duration = nowMillis - dateMillis;
                    // 1000*60*60*24*3 = 259,200,000, which fits in an int, so the int product does
                    // not overflow before it is widened to long.
                    long threeDaysMillis = 1000 * 60 * 60 * 24 * 3;

                    // An entry exactly three days old is dropped: stored at 1,000 and read at
                    // 259,201,000 gives a duration equal to the limit, which is not less than it.
                    if (duration < threeDaysMillis) {
                        viewedFeedIds.put(matchId, dateString);
                    }
                }
                catch (java.lang.NumberFormatException exception) {
                }
            }
        }

        // Save out the feeds we've parsed, in case we've removed an expired feed identifier
        viewedTextStore.write(getViewedArrayString());

        // The story-activity map is loaded here, so any method that checks viewedFeedIds for null
        // and calls initViewedFeeds also gets viewedFeedStoryIds ready.
        loadFeedActivity();
    }

    // Stores a date with the feed ID, and updates the date if it changes.
    public static void setFeedViewed(String feedId) {
        App.getLog().i("Marking feed %s as active", feedId);

        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        long dateMillis = (new Date()).getTime();
        // Putting the same ID again overwrites its date and so restarts its three-day expiry.
        viewedFeedIds.put(feedId, String.valueOf(dateMillis));
        // The whole list is serialised and written on every call, not just the changed entry.
        viewedTextStore.write(getViewedArrayString());
    }

    // Enables clients to check if the feed has been viewed
    public static boolean hasViewedFeed(String feedId) {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        // Expiry is applied only when the store is loaded, so a feed that passes three days while
        // the process runs stays viewed until the next load.
        return viewedFeedIds.containsKey(feedId);
    }

    /**
     * The strict getters throw on any malformed record, which ends parsing; feeds read before that
     * record stay in the map, and the rest are lost at the next save.
     */
    private static void loadFeedActivity() {
        viewedFeedStoryIds = new HashMap<>();
        try {
            JSONArray recentArray;
            String recentString = feedsActivityStore.read();
            if (!TextUtils.isEmpty(recentString)) {
                recentArray = JSONUtils.parseArray(recentString);
            } else {
                recentArray = new JSONArray();
            }
            for (int i = 0; i < recentArray.length(); i++) {
                JSONObject feedHistoryObject = recentArray.getJSONObject(i);
                String feedId = feedHistoryObject.getString("feedId");
                JSONArray activity = feedHistoryObject.getJSONArray("activity");
                ArrayList<Pair<String, Long>> stories = new ArrayList<>();
                for (int y = 0; y < activity.length(); y++) {
                    JSONObject activityObj = activity.getJSONObject(y);
                    String storyId = activityObj.getString("storyId");
                    long timestamp = activityObj.getLong("timestamp");
                    stories.add(new Pair<>(storyId, timestamp));
                }
                viewedFeedStoryIds.put(feedId, stories);
            }
        } catch (JSONException e) {
            App.getLog().w("Error reading feed activity store.");
        }
    }

    /**
     * Each feed's list is written in stored order. A feed is kept only if its last pair, which is
     * the newest because new views are appended, is under three days old.
     */
    private static void saveFeedActivity() {
        try {
            long currentTimeStamp = (new Date()).getTime();
            JSONArray feeds = new JSONArray();

            // The map is a HashMap, so the order of feeds in the written file is unspecified.
            for (String feedId : viewedFeedStoryIds.keySet()) {
                JSONObject feedObject = new JSONObject();
                feedObject.put("feedId", feedId);

                JSONArray feedActivities = new JSONArray();
                // Starting at the current time means a feed with an empty activity list counts as
                // fresh and is still written.
                long lastUpdated = currentTimeStamp;
                ArrayList<Pair<String, Long>> story = viewedFeedStoryIds.get(feedId);

                for (Pair<String, Long> activity : story) {
                    JSONObject activityObj = new JSONObject();
                    activityObj.put("storyId", activity.first);
                    activityObj.put("timestamp", activity.second);
                    feedActivities.put(activityObj);
                    lastUpdated = activity.second;
                }

                // If there's no new activity and it is older than 3 days, do not save it into the file.
                if (currentTimeStamp - lastUpdated < 259200000) {
                    feedObject.put("activity", feedActivities);
                    feeds.put(feedObject);
                }
            }

            feedsActivityStore.write(feeds.toString());
        } catch (JSONException e) {
            App.getLog().w("Error writing feed activity store.");
        }
    }

    /**
     * The null check on viewedFeedIds goes through initViewedFeeds, which also loads the activity
     * map used here. Re-viewing a story moves it to the end without adding a second copy. For
     * example, [A,B,C] plus a view of D gives [B,C,D]; the feed is then marked viewed if B is
     * under three days old.
     */
    public static void updateStoryViewedInFeed(@NonNull Story story) {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }
        String feedId = story.getFeedId();
        // With a null or empty feed ID, nothing is recorded and nothing is written.
        if (!TextUtils.isEmpty(feedId)) {
            long dateMillis = (new Date()).getTime();
            ArrayList<Pair<String, Long>> activity = viewedFeedStoryIds.get(feedId);
            activity = (activity == null ? new ArrayList<>() : activity);
            // The filter builds a new list instead of editing the stored one; the map entry is
            // replaced below.
            ArrayList<Pair<String, Long>> updatedActivity = activity.stream()
                    .filter(item -> !item.first.equals(story.getId()))
                    .collect(Collectors.toCollection(ArrayList::new));
            updatedActivity.add(new Pair<>(story.getId(), dateMillis));
            // keep only the last 3 activities
            while (updatedActivity.size() > 3) {
                // Index 0 holds the oldest view because new views are appended, so trimming keeps
                // the three most recent.
                updatedActivity.remove(0);
            }

            viewedFeedStoryIds.put(story.getFeedId(), updatedActivity);
            saveFeedActivity();
            // A feed is marked viewed only after three distinct stories in it were viewed within
            // three days of each other.
            if (updatedActivity.size() == 3) {
                if (dateMillis - updatedActivity.get(0).second < 259200000) {
                    setFeedViewed(feedId);
                }
            }
        }
    }
    // Expected to return a JSON text string like this:
    // [["timeline.en.pacific-120", "1234555"], ["sample.en", "9999999"]]
    private static String getViewedArrayString() {
        // When initViewedFeeds calls this, the map is already assigned, so this branch runs only
        // for outside callers.
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        JSONArray dataAsJSON = new JSONArray();
        // The date is written back as the same string that was read or stored, not re-formatted;
        // the order of pairs follows HashMap iteration.
        for (String matchId : viewedFeedIds.keySet()) {
            JSONArray entry = new JSONArray();
            entry.put(matchId);

            String dateString = viewedFeedIds.get(matchId);
            entry.put(dateString);

            dataAsJSON.put(entry);
        }

        return dataAsJSON.toString();
    }

    public static Set<String> getViewedFeedIds() {
        if (viewedFeedIds == null) {
            initViewedFeeds();
        }

        // This returns the map's live key-set view, not a copy, so later views and expiries show
        // up in it.
        return viewedFeedIds.keySet();
    }

    /**
     * A null json or a missing "timelines" array gives an empty list; opt returns null for an
     * absent element, and entries failing isValid are left out.
     */
    public static @NonNull ArrayList<FeedReference> feedsFromJSON(@Nullable URL url, @Nullable JSONObject json) {
        ArrayList<FeedReference> feeds = new ArrayList<>();

        if (json != null) {
            JSONArray timelines = json.optJSONArray("timelines");

            if (timelines != null) {
                for (int i = 0; i < timelines.length(); i++) {
                    JSONObject entry = (JSONObject) timelines.opt(i);
                    if (entry != null) {
                        FeedReference ref = new FeedReference(url, entry);
                        if (ref.isValid()) {
                            feeds.add(ref);
                        }
                    }
                }
            }
        }

        return feeds;
    }

    /**
     * The string is Base64-decoded with default flags, turned into text with the platform default
     * charset and parsed as one entry, so the result holds zero or one reference. Bad Base64 makes
     * Base64.decode throw IllegalArgumentException, which is logged and leaves the list empty.
     */
    public static @NonNull ArrayList<FeedReference> feedFromString(@NonNull URL url, @NonNull String exportString) {
        ArrayList<FeedReference> result = new ArrayList<>();

        try {
            byte[] decodedData = Base64.decode(exportString, Base64.DEFAULT);
            String decodedString = new String(decodedData, Charset.defaultCharset());

            JSONObject json = JSONUtils.parse(decodedString);
            FeedReference singleFeed = new FeedReference(url, json);
            if (singleFeed.isValid()) {
                result.add(singleFeed);
            }
        }
        catch (IllegalArgumentException exception) {
            App.getLog().w("feedFromString failed: %s (%s...)", exception.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Raw entries are built for followed taxonomy IDs and then parsed like catalog entries, all
     * marked "Free". For example, "sport" becomes id "my.sport" with a title from the string
     * "follow_taxonomy_sport_name". An entry whose title comes back empty fails isValid and is
     * dropped.
     */
    public static ArrayList<FeedReference> feedsFromTaxonomies(String[] feedIds) {
        ArrayList<FeedReference> result = new ArrayList<FeedReference>();

        URL baseUrl = URLUtils.URLWithString("https://" + App.getLiveDomain() + "/");

        for (String feedId : feedIds) {
            JSONObject entry = new JSONObject();

            // The saved-stories ID keeps its own ID, points "feed" at the live domain and is typed
            // "saved". Other IDs get the "my." prefix and the following URL for that taxonomy.
            if (TextUtils.equals(feedId, StoryManager.getSavedFeedId())) {
                JSONUtils.put(entry, "id", feedId);
                JSONUtils.put(entry, "title", StringUtils.getNamedLocalisableString("follow_taxonomy_" + feedId + "_name"));
                JSONUtils.put(entry, "feed", App.getLiveDomain());
                JSONUtils.put(entry, "collection_type", "saved");
                JSONUtils.put(entry, "cost", "Free");
            }
            else {
                JSONUtils.put(entry, "id", "my." + feedId);
                JSONUtils.put(entry, "title", StringUtils.getNamedLocalisableString("follow_taxonomy_" + feedId + "_name"));
                JSONUtils.put(entry, "feed", App.getFollowingUrl(feedId));
                JSONUtils.put(entry, "collection_type", "following");
                JSONUtils.put(entry, "cost", "Free");
            }

            FeedReference ref = new FeedReference(baseUrl, entry);
            if (ref.isValid()) {
                result.add(ref);
            }
        }

        return result;
    }

    /**
     * This reverses toBundleString. A null input, a string that does not split into exactly two
     * NUL-separated parts, or any exception while parsing gives null.
     */
    public static FeedReference feedFromBundleString(String bundleString) {
        if (bundleString == null) {
            return null;
        }

        try {
            ArrayList<String> components = com.altero.pugpig.util.StringUtils.componentsSeparatedByString(bundleString, "\0");

            if (components.size() == 2) {
                URL baseUrl = URLUtils.URLWithString(components.get(0));
                JSONObject rawEntry = JSONUtils.parse(components.get(1));

                return new FeedReference(baseUrl, rawEntry);
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * JSON serialisation escapes control characters, so the raw NUL here only ever separates the
     * base URL from the entry text.
     */
    public String toBundleString() {
        return baseUrl.toExternalForm() + "\0" + rawEntry.toString();
    }



    /**
     * Returns the first category whose scheme matches, or null. scheme must not be null, since
     * equals is called on it.
     */
    public Category categoryWithScheme(String scheme) {
        for (int i = 0; i < this.categories.size(); i++) {
            Category category = this.categories.get(i);

            if (scheme.equals(category.scheme)) {
                return category;
            }
        }

        return null;
    }

    /**
     * A reference needs a non-empty id, a non-empty title and a resolved feed URL; the factories
     * use this check to drop entries.
     */
    private boolean isValid() {
        return ((this.identifier != null) && (this.identifier.length() > 0) &&
            (this.title != null) && (this.title.length() > 0) &&
            (this.url != null));
    }

    public boolean isPaid() {
        return this.cost.equalsIgnoreCase("paid");
    }


    /**
     * An explicit "visibility" field takes precedence over the attributes category. A private paid
     * feed is hidden when the user is not authorised for this feed ID, and a marketing feed is
     * hidden once the user is authorised at all. Through the category both flags can be set at
     * once.
     */
    public boolean isVisibleForAuthorisationState() {
        // For private timelines with cost Paid, if the user isn't authorised for
        // this timeline, it should be hidden
        boolean showIfPrivateAndExpired = false;
        boolean showIfMarketingAndAuth = false;

        // Look for defined field
        String visibility = rawEntry.optString("visibility");

        // optString returns "" when "visibility" is absent, so an empty value falls back to the
        // category fields.
        if (!TextUtils.isEmpty(visibility)) {
            showIfPrivateAndExpired = "private".equals(visibility);
            showIfMarketingAndAuth = "marketing".equals(visibility);
        } else {
            Category attrCategory = this.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attrCategory != null) {
                showIfPrivateAndExpired = attrCategory.fields().containsKey("private");
                showIfMarketingAndAuth = attrCategory.fields().containsKey("marketing");
            }
        }

        boolean isSuppressed = false;
        if (showIfPrivateAndExpired && isPaid() && !App.getAuth().isAuthorisedForFeed(identifier)) {
            App.getLog().i("Suppressing private feed " + identifier);
            isSuppressed = true;
        }

        if (showIfMarketingAndAuth && App.getAuth().isAuthorised()) {
            App.getLog().i("Suppressing marketing feed " + identifier);
            isSuppressed = true;
        }

        return !isSuppressed;
    }

    /**
     * This looks only at the "hidden" key of the attributes category, independent of the
     * visibility rules above.
     */
    public boolean isHidden() {
        Category attrCategory = this.categoryWithScheme("http://schema.pugpig.com/attributes");
        return (attrCategory != null && attrCategory.fields().containsKey("hidden"));
    }

    public boolean allowNavigator() {
        return this.rawEntry.optBoolean("allow_navigator", false);
    }

    /**
     * A missing "taxonomy" object, or a value that is not an array, throws JSONException, which is
     * swallowed. Keys handled before the failure stay, and the map is cached as it stands, so
     * later calls do not retry.
     */
    public Map<String, String[]> taxonomy() {
        if (this.taxonomy == null) {
            this.taxonomy = new HashMap<String, String[]>();

            try {
                JSONObject jsonDict = this.rawEntry.getJSONObject("taxonomy");

                for (Iterator i = jsonDict.keys(); i.hasNext(); ) {
                    String key = (String) i.next();

                    JSONArray valuesArray = jsonDict.getJSONArray(key);
                    List<String> values = JSONUtils.getStringArrayList(valuesArray);

                    this.taxonomy.put(key, values.toArray(new String[0]));
                }
            }
            catch (JSONException exception) {
            }
        }

        return this.taxonomy;
    }

    /**
     * Every filter key must match, and an empty filter matches everything. An array field matches
     * if any element equals the value, and a scalar field is compared in its optString form. So
     * {"region":"eu"} matches both ["us","eu"] and "eu", while a missing key only matches "". A
     * null filter value never matches.
     */
    public boolean matchesFilter(Map<String, String> filter) {
        for (String key : filter.keySet()) {
            String value = filter.get(key);

            if (value == null) {
                return false;
            } else {
                JSONArray valuesArray = this.rawEntry.optJSONArray(key);

                if (valuesArray != null) {
                    boolean foundMatch = false;

                    for (int i = 0; i < valuesArray.length(); i++) {
                        String entryValue = valuesArray.optString(i);

                        if (value.equals(entryValue)) {
                            foundMatch = true;
                            break;
                        }
                    }

                    if (foundMatch == false) {
                        return false;
                    }
                } else {
                    String entryValue = this.rawEntry.optString(key);

                    if (value.equals(entryValue)) {
                    } else {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * The two preference keys are the resource strings with tabName appended. Saved IDs [a,b,c]
     * with flags [Y,N,Y] return [a,c]. If nothing was saved, the result is null. Mismatched sizes,
     * an empty saved list or no enabled feed clear both preferences and also return null.
     */
    public static @Nullable ArrayList<String> orderedFeedIdsFromSettings(@Nullable String tabName) {
        UserDefaults prefs = new UserDefaults();
        ArrayList<String> feedIds = prefs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);

        if (feedIds != null) {
            ArrayList<String> feedEnableds = prefs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);

            if ((feedEnableds != null) && (feedIds.size() == feedEnableds.size())) {
                // Restore feeds ids according to the selected (not disabled) feeds:
                ArrayList<String> orderedFeedsWithStatus = new ArrayList<>();
                for (int i = 0; i < feedEnableds.size(); i++) {
                    if ("Y".equals(feedEnableds.get(i))) {
                        orderedFeedsWithStatus.add(feedIds.get(i));
                    }
                }

                if (orderedFeedsWithStatus.isEmpty()) {
                    App.getLog().w("list of ordered, enabled feeds unexpectedly empty");
                    // Clearing the list routes this case into the reset block below, which removes
                    // both preferences.
                    feedIds.clear();
                } else {
                    return orderedFeedsWithStatus;
                }
            }
            else {
                // Lists of different sizes, or missing flags, are treated as corrupt and reset in
                // the same way.
                feedIds.clear();
            }
        }

        if ((feedIds != null) && feedIds.isEmpty()) {
            App.getLog().w("list of ordered feeds is invalid, resetting to default");

            prefs.remove(App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);
            prefs.remove(App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);
            prefs.synchronize();

            return null;
        }

        // Only a null list from preferences reaches this line, so the method returns null here
        // too.
        return feedIds;
    }

    /**
     * For each timeline tab, the saved order is merged with the catalog's authorised feeds for
     * that group. Tabs with no catalog result, no feeds, or no saved order are left untouched.
     */
    public static void refreshSettingsFeedOrder() {
        FeedResult feedResult = App.getCatalogFeed().getState().getValue();

        if (feedResult == null) return;

        List<BoltConfig.CustomTab> filteredTabs = App.getConfig().tabs.stream()
                .filter(tab -> tab.type == BoltConfig.TabType.timeline)
                .collect(Collectors.toList());
        for (BoltConfig.CustomTab tab : filteredTabs) {
            String tabName = tab.name;
            // A failed filter result becomes an empty list, which the isEmpty check then skips.
            Function1<FeedFailure, List<FeedReference>> fallback = (FeedFailure failure) -> new ArrayList<>();
            List<FeedReference> allFeedsWithGroup = feedResult
                    .filteredByAuthorisedFeedsForGroup(tabName)
                    .fold(completion -> (List<FeedReference>) completion, fallback);

            if (allFeedsWithGroup.isEmpty()) {
                continue;
            }

            ArrayList<String> cmpFeeds = new ArrayList<>();
            for (FeedReference feed : allFeedsWithGroup) {
                cmpFeeds.add(feed.identifier);
            }

            UserDefaults prefs = new UserDefaults();
            ArrayList<String> feedIds = prefs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);

            // If never try to save feeds order in preferences, there is no need to see if there is any new
            // feeds in the list.
            if (feedIds == null) {
                continue;
            }

            ArrayList<String> feedEnableds = prefs.stringsForKey(App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);

            // fix feedEnableds if two lists are not same size
            if (feedEnableds == null || (feedEnableds.size() != feedIds.size())) {
                feedEnableds = new ArrayList<>();
                for (String ignored : feedIds) {
                    feedEnableds.add("Y");
                }
            }

            // Both lists are changed in place and written back to preferences below.
            mergeOrderFeeds(feedIds, feedEnableds, cmpFeeds);

            // Set all feeds as 'enabled' if all feeds are disable to avoid every feeds missing in the Catalog.
            boolean isAllDisable = true;

            for (String tempStr : feedEnableds) {
                if (tempStr.equals("Y")) {
                    isAllDisable = false;
                    break;
                }
            }

            // Re-enabling every feed stops orderedFeedIdsFromSettings from finding no enabled feed
            // and resetting the tab's order.
            if (isAllDisable) {
                for (int i = 0; i < feedEnableds.size(); i++) {
                    feedEnableds.set(i, "Y");
                }
            }

            prefs.setObject(feedIds, App.getContext().getString(R.string.preference_key_feeds_ids) + tabName);
            prefs.setObject(feedEnableds, App.getContext().getString(R.string.preference_key_feeds_enabled) + tabName);
            prefs.synchronize();
        }
    }

    /**
     * Both org lists must be the same length and index-aligned; each removal and insertion is done
     * on both. Feeds absent from the catalog are removed, then each new catalog feed is placed
     * after its catalog predecessor. For example, saved [b,a] with catalog [x,a,b] becomes
     * [x,b,a].
     */
    private static void mergeOrderFeeds(ArrayList<String> orgFeeds, ArrayList<String> orgFeedsEnabled, ArrayList<String> feeds) {
        // remove missing feeds.
        for (int i = 0; i < orgFeeds.size(); ) {
            String feedId = orgFeeds.get(i);
            if (!feeds.contains(feedId)) {
                orgFeeds.remove(i);
                orgFeedsEnabled.remove(i);
            } else {
                i++;
            }
        }

        // add new feeds into the list
        for (int i = 0; i < feeds.size(); i++) {
            String feedId = feeds.get(i);

            if (!orgFeeds.contains(feedId)) {
                // Insert first item
                if (i == 0) {
                    // A new first catalog feed goes to the front, and its "Y" goes to the front
                    // of the flags as well.
                    orgFeeds.add(0, feedId);
                    orgFeedsEnabled.add(0, "Y");
                    continue;
                }

                // Insert behind the item, which is in front of the new item in saved feeds list.
                String prevFeedId = feeds.get(i - 1);
                // The predecessor is always in orgFeeds by now, since it was either kept or
                // inserted on the previous pass, so indexOf is never -1 here.
                int index = orgFeeds.indexOf(prevFeedId) + 1;

                // orgFeedsEnabled has the same size as orgFeeds, so an index equal to the size
                // means the predecessor is last and the feed is appended.
                if (index < orgFeedsEnabled.size()) {
                    orgFeeds.add(index, feedId);
                    orgFeedsEnabled.add(index, "Y");
                } else {
                    // Append to bottom if the index is out of the bounds.
                    orgFeeds.add(feedId);
                    orgFeedsEnabled.add("Y");
                }
            }
        }
    }

    /**
     * Dark mode is checked on each call, so the theme returned can change while the app runs.
     */
    public FeedTheme getTheme() {
        if (AppUtils.isAppInDarkmode()) {
            return this.darkTheme;
        } else {
            return this.lightTheme;
        }
    }

    //region Classes
    public static class FeedTheme {
        /**
         * Raw colours as loaded from the theme JSON; the getters below replace the unset marker
         * with the app theme's colour.
         */
        private final int toolbarBackgroundColour;
        private int toolbarTintColour;
        private final int timelinePickerBackgroundColour;
        private final int timelinePickerTintColour;
        private final int timelinePickerFontColour;
        private final int timelinePickerSelectedFontColour;
        public final URL toolbarLogoImageUrl;

        public FeedTheme(JSONObject json, URL baseUrl) {
            toolbarBackgroundColour = ColourUtils.loadColour(json, "timeline_toolbar_backgroundColour");
            toolbarTintColour = ColourUtils.loadColour(json, "timeline_toolbar_tintColour");
            timelinePickerBackgroundColour = ColourUtils.loadColour(json, "timelinepicker_backgroundColour");
            timelinePickerTintColour = ColourUtils.loadColour(json, "timelinepicker_tintColour");
            timelinePickerFontColour = ColourUtils.loadColour(json, "timelinepicker_font_colour");
            timelinePickerSelectedFontColour = ColourUtils.loadColour(json, "timelinepicker_selected_font_colour");
            String logoImage = JSONUtils.string(json, "toolbar_logo_image", null);

            if (logoImage != null) {
                // The logo value is read as a source set and one source URL is taken from it; an
                // empty URL leaves the logo null, and any other is resolved against the feed's
                // baseUrl.
                String url = BitmapUtils.sourceImageFromSourceSet(logoImage).url;
                toolbarLogoImageUrl = (TextUtils.isEmpty(url) ? null : URLUtils.URLWithString(url, baseUrl));
            } else {
                toolbarLogoImageUrl = null;
            }
        }

        // 65793 marks a colour that wasn't set in the feed theme
        public int getToolbarBackgroundColour() {
            // Each colour falls back on its own, so a feed theme can override some colours and
            // inherit the rest from the app theme.
            return toolbarBackgroundColour != 65793 ? toolbarBackgroundColour :
                    App.getTheme().getTimeline_toolbar_backgroundColour();
        }

        public int getToolbarTintColour() {
            return toolbarTintColour != 65793 ? toolbarTintColour :
                    App.getTheme().getTimeline_toolbar_tintColour();
        }

        public int getTimelinePickerBackgroundColour() {
            return timelinePickerBackgroundColour != 65793 ?
                    timelinePickerBackgroundColour : App.getTheme().getTimelinepicker_backgroundColour();
        }

        /**
         * Same fallback rule for the picker tint; the getter names follow the app theme's accessor
         * names.
         */
        public int getTimelinepicker_tintColour() {
            return timelinePickerTintColour != 65793 ?
                    timelinePickerTintColour : App.getTheme().getTimelinepicker_tintColour();
        }

        public int getTimelinepicker_font_colour() {
            return timelinePickerFontColour != 65793 ?
                    timelinePickerFontColour : App.getTheme().getTimelinepicker_font_colour();
        }

        public int getTimelinepicker_selected_font_colour() {
            return timelinePickerSelectedFontColour != 65793 ?
                    timelinePickerSelectedFontColour : App.getTheme().getTimelinepicker_selected_font_colour();
        }
    }
    //endregion
}
