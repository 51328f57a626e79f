/*
 * Wraps one feed entry's JSON and exposes its fields as typed values. init accepts several wrapper
 * shapes and splits each into the entry itself (jsonStory) and the surrounding object that carries
 * the feed id and base URL (jsonAugmentedStory). Relative URLs are resolved against that base URL,
 * and header and navigator styles are parsed from small key/value strings and cached on first use.
 * Entitlements are copied once at construction, and the access checks combine them with the app's
 * auth state. annotate builds the {entry, feedid, originalBaseURL, baseURL} shape that init reads
 * back.
 */
package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Story {

    /**
     * Parsed from a "key:value;key:value" string. Only the text between the first and second colon
     * of each pair is kept, and pairs without a colon are dropped. Keys aren't trimmed, so a space
     * before a key stops it matching.
     */
    public static class HeaderStyle {
        private final String display;
        private final int tintColour;
        private final int backgroundColour;

        private HeaderStyle(final String style) {
            JSONObject styleDict = new JSONObject();
            if(!TextUtils.isEmpty(style))
            {
                for(String val : style.split(";")) {
                    String[] vals = val.split(":");
                    if (vals.length > 1) {
                        JSONUtils.put(styleDict,vals[0], vals[1]);
                    }
                }
            }

            // Only a value shaped text(...) becomes the display string: " text(Latest) " trims and
            // yields "Latest". Anything else, including a missing key (which optString gives as
            // empty), leaves display null.
            String display = styleDict.optString("display").trim();
            if(!TextUtils.isEmpty(display) && display.startsWith("text(") && display.endsWith(")")) {
                display = display.substring(5, display.length()-1);
            }
            else {
                display = null;
            }
            this.display = display;

            tintColour = ColourUtils.loadColour(styleDict,"tintcolor");
            backgroundColour = ColourUtils.loadColour(styleDict, "backgroundcolor");
        }

        public String getDisplay() {
            return display;
        }

        // 65793 marks a colour that the style didn't set; fall back to the theme
        public int getTintColour() {
            if (tintColour != 65793) return tintColour;
            return App.getTheme().getContent_toolbar_tintColour();
        }

        public int getBackgroundColour() {
            if (backgroundColour != 65793) return backgroundColour;
            return App.getTheme().getContent_toolbar_backgroundColour();
        }
    }

    /**
     * Parsed from a comma-separated list of name=value entries. The flag turns on when any entry's
     * name is skip_page_number, whatever its value, so "skip_page_number=false" still sets it.
     */
    public static class NavigatorStyle {
        public final boolean skipPageNumber;

        private NavigatorStyle(final String style) {
            boolean skipPageNumber = false;
            if(!TextUtils.isEmpty(style)) {
                for (String val : style.split(",")) {
                    if ("skip_page_number".equals(val.split("=")[0])) {
                        skipPageNumber = true;
                    }
                }
            }
            this.skipPageNumber = skipPageNumber;
        }
    }

    public enum SpreadAffinity {
        none,
        auto,
        left,
        right
    }

    /**
     * The entry object that all getters read. It is never null after init, because it falls back
     * to the constructor's input.
     */
    public JSONObject jsonStory;
    /**
     * Wrapper holding feedid and originalBaseURL. When the input had no wrapper it is an empty
     * object, and then the feed id and base URL can't be found.
     */
    public JSONObject jsonAugmentedStory;

    private NavigatorStyle navigatorStyle;
    private HeaderStyle headerStyle;

    /**
     * Copied from the entry's entitlements array once in init, so later edits to jsonStory don't
     * change isProtected or isEntitled.
     */
    private Set<String> cachedEntitlements;

    /**
     * Set only when the input's top-level index is present and not -1; otherwise it stays null.
     */
    public Integer indexInTimeline;

    public Story(String jsonString) {
        init(JSONUtils.parse(jsonString));
    }

    public Story(JSONObject jsonStory) {
        init(jsonStory);
    }

    /**
     * Shapes are tried in this order. {story:{entry:...}} makes the inner story the wrapper.
     * {entry:...} makes the input itself the wrapper. {stories:[x]} with exactly one element uses
     * x as both entry and wrapper. Otherwise the bare input becomes jsonStory with an empty
     * wrapper. The parameter shadows the field, so stories and index are read from the raw input.
     */
    private void init(JSONObject jsonStory) {
        if (null != (jsonAugmentedStory = jsonStory.optJSONObject("story"))) {
            this.jsonStory = jsonAugmentedStory.optJSONObject("entry");
        } else {
            jsonAugmentedStory = (this.jsonStory = jsonStory.optJSONObject("entry")) != null ? jsonStory : new JSONObject();
        }
        if (this.jsonStory == null) {
            JSONArray stories = jsonStory.optJSONArray("stories");
            if (stories != null && stories.length() == 1) {
                // A stories array of any other length, including an empty one, falls through to
                // using the input itself as the entry.
                jsonAugmentedStory = this.jsonStory = (JSONObject) stories.opt(0);
                if(jsonAugmentedStory == null) {
                    jsonAugmentedStory = new JSONObject();
                }
            }
        }
        if (this.jsonStory == null) {
            this.jsonStory = jsonStory;
        }

        int index = jsonStory.optInt("index", -1);
        if (index != -1) {
            indexInTimeline = index;
        }

        cachedEntitlements = JSONUtils.toLinkedHashSet(this.jsonStory.optJSONArray("entitlements"));
    }

    public String getFeedId() {
        return JSONUtils.string(jsonAugmentedStory, "feedid");
    }

    private String getOriginalBaseUrl() {
        return JSONUtils.string(jsonAugmentedStory, "originalBaseURL");
    }

    public String getId() {
        return JSONUtils.string(jsonStory, "id");
    }

    public String getTitle() {
        return JSONUtils.string(jsonStory, "title");
    }

    public String getShortTitle() {
        return JSONUtils.string(jsonStory, "short_title",null);
    }

    public String getType() {
        return JSONUtils.string(jsonStory, "type");
    }

    public String getSection() {
        return JSONUtils.string(jsonStory, "section");
    }

    public String getAuthor() {
        return JSONUtils.string(jsonStory, "author");
    }

    public String getLayout() {
        return JSONUtils.string(jsonStory, "layout");
    }

    public String getOriginId() {
        return JSONUtils.string(jsonStory, "originid");
    }

    public String getLocation() {
        return JSONUtils.string(jsonStory, "location");
    }

    public String getDescription() {
        return JSONUtils.string(jsonStory, "description");
    }

    public String getSource() {
        return JSONUtils.string(jsonStory, "source");
    }

    public String getThumbnailUrl() {
        String thumbnailurl = JSONUtils.string(jsonStory, "thumbnailurl");
        if (TextUtils.isEmpty(thumbnailurl)) return "";
        // A relative thumbnail is resolved against the wrapper's originalBaseURL. A missing field
        // and a null resolution both give an empty string rather than null.
        URL url = URLUtils.URLWithString(thumbnailurl, URLUtils.URLWithString(getOriginalBaseUrl()));
        return (url == null) ? "" : url.toString();
    }

    public String getAlternateThumbnailUrl() {
        String altThumbnailUrl = JSONUtils.string(jsonStory, "alt_thumbnail_url");
        if (TextUtils.isEmpty(altThumbnailUrl)) return "";
        URL url = URLUtils.URLWithString(altThumbnailUrl, URLUtils.URLWithString(getOriginalBaseUrl()));
        return (url == null) ? "" : url.toString();
    }

    public String getAdUnitId() {
        String adunitid = JSONUtils.string(jsonStory, "dfpadunitid");
        if (!TextUtils.isEmpty(adunitid)) return adunitid;

        // Falls back to the first category whose scheme equals the ad-unit scheme. Returns null
        // when neither source has a value.
        for (Category category : getCategories()) {
            if (category.scheme.equals("http://schema.pugpig.com/dfpadunitid")) {
                return category.term;
            }
        }
        return null;
    }

    public String[] getAdContentUrls() {
        JSONArray contentUrls = jsonStory.optJSONArray("dfpadcontenturls");
        return (contentUrls == null) ? null : JSONUtils.toStringArray(contentUrls);
    }

    public Boolean isResourceIntensive() {
        return jsonStory.optBoolean("resource_intensive");
    }

    public boolean isVisibleForAuthorisationState() {
        // An empty visibility shows the story. "private" hides it unless isEntitled, "marketing"
        // hides it once the user is authorised, and any other value shows it.
        String visibility = jsonStory.optString("visibility");
        if (TextUtils.isEmpty(visibility))
            return true;
        if ("private".equals(visibility) && ! isEntitled()) {
            return false;
        }
        if ("marketing".equals(visibility) && App.getAuth().isAuthorised()) {
            return false;
        }
        return true;
    }
    public Map<String, String[]> getTaxonomy() {

        Map<String, String[]> taxonmy = new HashMap<>();
        try {
            // getJSONObject throws when taxonomy is absent, which gives an empty map. A non-array
            // value stops the loop but keeps the keys already added.
            JSONObject allTaxonomy = jsonStory.getJSONObject("taxonomy");
            Iterator<String> keys = allTaxonomy.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                taxonmy.put(key, JSONUtils.getStringArrayList(allTaxonomy.getJSONArray(key)).toArray(new String[0]));
            }
        } catch (JSONException e) {}

        return taxonmy;
    }

    public NavigatorStyle getNavigatorStyle() {
        // Built once and cached; the navigator field is not re-read afterwards.
        if (navigatorStyle == null) {
            navigatorStyle = new NavigatorStyle(jsonStory.optString("navigator"));
        }
        return navigatorStyle;
    }

    public SpreadAffinity getSpreadAffinity() {
        String affinity = JSONUtils.string(jsonStory, "spread_affinity");
        if(affinity == null) {
            return SpreadAffinity.none;
        }
        else {
            // Matching ignores case, so "Left" gives left. A missing or unrecognised value gives
            // none.
            switch (affinity.toLowerCase()) {
                case "left":
                    return SpreadAffinity.left;
                case "right":
                    return SpreadAffinity.right;
                case "auto":
                    return SpreadAffinity.auto;
                default:
                    return SpreadAffinity.none;
            }
        }
    }

    public HeaderStyle getHeaderStyle() {
        // Cached after the first call. The first category with the header_style scheme wins; with
        // none, the style is built from null, giving a null display.
        if (headerStyle == null) {
            String headerStyle = null;
            for(Category category : getCategories()) {
                if (category.scheme.equals("http://schema.pugpig.com/header_style")) {
                    headerStyle = category.term;
                    break;
                }
            }
            this.headerStyle = new HeaderStyle(headerStyle);
        }
        return headerStyle;
    }

    public List<Category> getCategories() {
        // Re-parsed from JSON on every call, so callers in loops repeat the work.
        return Category.fromJSONArray(jsonStory.optJSONArray("categories"));
    }

    public String getUrl() {
        return JSONUtils.string(jsonStory, "url");
    }

    public String getAbsoluteUrl() {
        URL absoluteUrl = URLUtils.URLWithString(getUrl(), URLUtils.URLWithString(getOriginalBaseUrl()));
        if(absoluteUrl == null) {
            // Unlike the other URL getters, a failed resolution here is reported as a non-fatal
            // exception before an empty string is returned.
            App.trackNonFatalException(new IllegalStateException(String.format("Story missing Url %s on base %s", getUrl(), getOriginalBaseUrl())));
            return "";
        }

        return absoluteUrl.toString();
    }

    public String getAlternateUrl() {
        String altUrl = JSONUtils.string(jsonStory, "alt_url");
        if (TextUtils.isEmpty(altUrl)) return "";
        URL url = URLUtils.URLWithString(altUrl, URLUtils.URLWithString(getOriginalBaseUrl()));
        return (url == null) ? "" : url.toString();
    }

    public String getPdfUrl() {
        String pdfUrl = JSONUtils.string(jsonStory, "pdf_url");
        // Goes through resolveRelativeUrl, so an unresolvable non-empty value yields null here,
        // not the empty string the other getters return.
        return TextUtils.isEmpty(pdfUrl) ? "" : resolveRelativeUrl(pdfUrl);
    }

    public JSONArray pdfHotspots() {
        JSONArray array = jsonStory.optJSONArray("pdf_hotspots");
        return (array != null) ? array : new JSONArray();
    }

    /**
     * Resolves inputUrl against the wrapper's originalBaseURL. Returns null when URLUtils can't
     * build a URL.
     */
    public String resolveRelativeUrl(String inputUrl) {
        URL url = URLUtils.URLWithString(inputUrl, URLUtils.URLWithString(getOriginalBaseUrl()));
        return (url != null ? url.toString() : null);
    }

    public String getShareUrl() {
        return JSONUtils.string(jsonStory, "shareurl");
    }

    boolean isAllDay() {
        return jsonStory.optBoolean("allday");
    }

    long getStartDate() {
        return parseDate(JSONUtils.string(jsonStory, "startdate"));
    }

    long getEndDate() {
        return parseDate(JSONUtils.string(jsonStory, "enddate"));
    }

    /**
     * Wraps an entry with its feed id and base URLs in the {entry:...} shape that init reads. If
     * json already has an entry, that entry is reused; otherwise json itself becomes the entry.
     * json's own feedid, originalBaseURL and baseURL act as fallbacks when the arguments are
     * empty. Otherwise baseURL is derived from originalBaseUrl through the URL writer's noxyURL.
     * Null input gives null.
     */
    public static JSONObject annotate(JSONObject json, String feedId, String originalBaseUrl) {
        if (json == null) return null;

        final String key = "entry";
        JSONObject val = json.optJSONObject(key);
        if (val == null) val = json;

        JSONObject annotated = new JSONObject();
        JSONUtils.put(annotated, key, val);
        JSONUtils.put(annotated, "feedid", TextUtils.isEmpty(feedId) ? json.optString("feedid") : feedId);
        JSONUtils.put(annotated, "originalBaseURL", TextUtils.isEmpty(originalBaseUrl) ? json.optString("originalBaseURL") : originalBaseUrl);
        JSONUtils.put(annotated, "baseURL", TextUtils.isEmpty(originalBaseUrl) ? json.optString("baseURL") : App.getURLWriter().noxyURL(originalBaseUrl));
        return annotated;
    }

    public JSONObject getAugmentedStoryJsonObject() {
        return jsonAugmentedStory;
    }

    /**
     * Expects ISO date-time text that carries an offset or zone. Missing or empty text gives 0,
     * and unparsable text logs a warning and also gives 0. isCalendarEvent treats 0 as no date.
     */
    private long parseDate(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return 0;
        }
        try {
            return ZonedDateTime.parse(dateString, DateTimeFormatter.ISO_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (Exception e) {
            App.getLog().w("Invalid date format: %s %s", e.getLocalizedMessage(), dateString);
            return 0;
        }
    }

    public String meter() {
        // Stories without a meter field fall under "default".
        return jsonStory.optString("meter", "default");
    }

    public boolean isProtected() {
        // A story is protected when any entitlement is listed or paywall_locked is set, regardless
        // of whether the user has access; isLocked reports access.
        return !cachedEntitlements.isEmpty() || jsonStory.optBoolean("paywall_locked");
    }

    /**
     * With auth disabled, every story is entitled. Otherwise listed entitlements are feed ids, and
     * authorisation for any one of them grants access. With none listed, a paywall_locked story
     * needs access to its own feed id, and an unlocked one is open.
     */
    private boolean isEntitled() {
        if (App.getAuth().isEnabled()) {
            if (!cachedEntitlements.isEmpty()) {
                for (String feedId : cachedEntitlements) {
                    if (App.getAuth().isAuthorisedForFeed(feedId)) {
                        return true;
                    }
                }
                return false;
            } else if (jsonStory.optBoolean("paywall_locked")) {
                return App.getAuth().isAuthorisedForFeed(getFeedId());
            }
        }
        return true;
    }

    public boolean isLocked() {
        return !isEntitled();
    }

    public String getPartition() {
        return JSONUtils.string(jsonStory, "partition");
    }

    public boolean isShareable() {
        return !TextUtils.isEmpty(getShareUrl());
    }

    public boolean isCalendarEvent() {
        // Needs a non-empty title and both dates parsing to a positive time.
        return !TextUtils.isEmpty(getTitle()) && getStartDate() > 0 && getEndDate() > 0;
    }

    public Set<String> getPrefetchURLs() {
        // A LinkedHashSet keeps feed order while dropping duplicates; empty entries are skipped.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        JSONArray prefetchArray = jsonStory.optJSONArray("prefetch");
        if (prefetchArray != null) {
            for (int i = 0; i < prefetchArray.length(); i++) {
                String link = JSONUtils.string(prefetchArray, i);
                if (!TextUtils.isEmpty(link)) {
                    urls.add(link);
                }
            }
        }
        return urls;
    }

    @Override
    public String toString() {
        // Serialises the wrapper, not the bare entry. For the {entry:...} and {story:...} shapes
        // this re-parses through the String constructor to the same entry and wrapper. For a bare
        // entry the wrapper is an empty object.
        return jsonAugmentedStory.toString();
    }
}
