package com.altero.pugpigbolt.domain;

import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.net.ResponseKt;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared point to handle the fetching and parsing of marked-up feed (aka Stories feed) and the response
 * which is a convenient access point for the rest of the app.
 *
 */

public class StoriesFeed {

    private final static String TAG = "StoriesFeed";

    /**
     * Lookup a story based on a link from a webview.
     * The server response headers identify the feed and the page; the story is looked up in that feed,
     * falling back to a server side search.
     * The completion block contains the matched story and the response.
     * If nothing can be found from the URL then the story will be null and the response empty.
     *
     * @param url
     * @param completion
     */
    public static void lookUp(String url, IRunnableWith2<Story, Response> completion) {
        // Normalize the URL
        String finalUrl = App.getConfig().applyRedirects(WebViewHelper.injectConfigQueryParamsForUrl(url));

        // Any failed download ends the lookup with a null story and Response.EMPTY, without
        // reading headers.
        App.getDownloader().download(finalUrl, (response, error)-> {
            if (response == null || !response.isSuccessful()) {
                completion.run(null, Response.EMPTY);
                App.getLog().d("%s: lookup failed for %s - failed response", TAG, finalUrl);
                return;
            }

            // If successful, then the server will have returned headers that indicate the feed document.
            String feed = response.header("x-pugpig-edition");
            String scopeId = response.header("x-pugpig-page");
            // Both headers are required: the edition names the feed to load and the page is the
            // story id searched for.
            if (TextUtils.isEmpty(feed) || TextUtils.isEmpty(scopeId)) {
                App.getLog().d("%s: lookup failed for %s - reponse is missing required headers", TAG, finalUrl);
                completion.run(null, Response.EMPTY);
                return;
            }

            // Load in the response (it might contain the story we're looking for)
            fetch(feed, (Response feedResponse) ->{
                // See if we found one
                Story story = null;
                // A failed feed response is not searched, which forces the server search below.
                if (feedResponse.isSuccessful) {
                    story = feedResponse.findStory(scopeId);
                }

                // If we didn't find it in the response, then we'll have to run a server side search
                if (story == null) {
                    // If there's no matching story, do a server search and use the first result
                    fetch(feed, App.getSearchUrl(feed, scopeId), null, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture, (combinedResponse)-> {
                        Story foundStory = combinedResponse.getFirstArticle();
                        if (foundStory != null && !TextUtils.isEmpty(foundStory.getUrl())) {
                            App.getLog().d("%s: lookup returned successfully for %s", TAG, url);
                            completion.run(foundStory, combinedResponse);

                        } else {
                            completion.run(null, Response.EMPTY);
                            App.getLog().d("%s: lookup returned nothing for %s", TAG, url);
                        }
                    });

                } else {
                    App.getLog().d("%s: lookup returned response from atom for %s", TAG, url);
                    completion.run(story, feedResponse);
                }
            });
        });
    }
    public static void fetch(String feedId, IRunnableWith<Response> completion) {
       // The saved feed is built locally rather than downloaded. The completion still runs on the
       // background executor, so callers see the same asynchronous behaviour as a network fetch.
       if (feedId.equals(StoryManager.getSavedFeedId())) {
           Response response = Response.saved();
           App.INSTANCE.backgroundExecutor.execute(()-> completion.run(response));

       } else {
           // An unknown feed id yields Response.EMPTY instead of an error.
           App.getCatalogFeed().getFeedByFeedId(feedId, (feedReference -> {
               if (feedReference != null) {
                   fetch(feedReference, Timeout.distantFuture, completion);

               } else {
                   completion.run(Response.EMPTY);
               }
           }));
       }
    }

    public static void fetch(FeedReference feedReference, Timeout timeout, IRunnableWith<Response> completion) {
        // Defaults to standard HTTP caching with stale fallback.
        fetch(feedReference, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, timeout, completion);
    }

    public static void fetch(FeedReference feedReference, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> completion) {
        // A null reference completes with Response.EMPTY, so callers need no null check.
        if (feedReference == null) {
            completion.run(Response.EMPTY);
        } else {
            fetch(feedReference.identifier, feedReference.url.toString(), feedReference.urlRewriter, cachePolicy, timeout, completion);
        }
    }

    /**
     * Performs the actual download of the feed and returns the parsed Story objects via the completion.
     *
     * @param feedId   The feed ID
     * @param url      The feed URL.
     * @param rewriter
     */
    private static void fetch(String feedId, String url, URLRewriter rewriter, CachePolicy cachePolicy, Timeout timeout, IRunnableWith<Response> completion) {

        // Setup the request headers
        Headers.Builder headersBuilder = new Headers.Builder();
        // Every feed request carries its feed id as the initiator header; the search token and
        // timeline sets are added only when present.
        headersBuilder.add("x-pugpig-download-feed-initiator", feedId);
        String searchToken = App.getAuth().collectionAccessToken;
        if (!TextUtils.isEmpty(searchToken)) {
            headersBuilder.add("x-pugpig-user-search-token", searchToken);
        }
        // If we've got any timeline IDs, add those in here.
        Set<String> timelineIds = App.getTimelineSets();
        if (!timelineIds.isEmpty()) {
            // Timeline ids are sent as one comma-joined header, e.g. {"a","b"} becomes "a,b"; the
            // order follows the set's iteration.
            headersBuilder.add("x-pugpig-user-timeline-set", String.join(",", timelineIds));
        }
        Headers headers = headersBuilder.build();

        final String finalUrl = url;
        final String finalFeedId = feedId;

        // Now do the download
        App.getDownloader().download(url, headers, cachePolicy, timeout, (feedResponse, error) -> {
            // A transport error is passed on through emptyWithError so callers can inspect it; the
            // other failures below return EMPTY with no error.
            if (error != null) {
                App.getLog().d("%s: failed to fetch story from %s, reason - %s", TAG, finalUrl, error.getLocalizedMessage());
                completion.run(Response.emptyWithError(error));
                return;
            }
            String body = null;
            // Any failure while reading the body is swallowed and handled as a missing body.
            try { body = DownloaderUtils.getBodyFromResponse(feedResponse); } catch (Throwable e) { }

            if (body == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - no body in response", TAG, finalUrl);
                completion.run(Response.EMPTY);
                return;
            }

            // Build an array of feed stories
            JSONObject json = JSONUtils.parse(body);
            JSONArray feedStoriesArray = json.optJSONArray("stories");
            JSONObject metadata = json.optJSONObject("metadata");
            // Missing metadata becomes an empty object, so Response.metadata is never null from
            // this path.
            if (metadata == null) {
                metadata = new JSONObject();
            }
            // A body without a "stories" array counts as failure, even when the HTTP status was
            // successful.
            if (feedStoriesArray == null) {
                App.getLog().d("%s: failed to fetch stories from %s, reason - empty body", TAG, finalUrl);
                completion.run(Response.EMPTY);
                return;
            }

            // Annotate each story with the feed id and URL, skipping those that fail
            JSONArray patchedfeedStoriesArray = new JSONArray();
            for(int i = 0; i < feedStoriesArray.length(); i++) {
                // Stories that annotate returns null for are dropped, so the response may hold
                // fewer items than the feed.
                JSONObject patchedItem = Story.annotate(feedStoriesArray.optJSONObject(i), finalFeedId, finalUrl);
                if (patchedItem != null) {
                    patchedfeedStoriesArray.put(patchedItem);
                }
            }

            final JSONObject finalMetadata = metadata;
            completion.run(new Response(HttpUrl.parse(finalUrl), rewriter, patchedfeedStoriesArray, finalMetadata,
                    feedResponse.receivedResponseAtMillis(), feedResponse.isSuccessful(), ResponseKt.is304(feedResponse)));
            App.getLog().d("%s: successfully fetch stories from %s", TAG, finalUrl);
        });
    }

    /**
     * Container class to hold the response from the fetch request.
     */
    public static class Response {
        /**
         * Stories are kept as raw JSON and wrapped in Story objects on every access, so each call
         * creates new instances.
         */
        private final JSONArray stories;
        private final JSONObject metadata;

        public final okhttp3.HttpUrl url;
        public final URLRewriter urlRewriter;
        private final long responseTimestamp;
        private final boolean isSuccessful;
        private final boolean is304;
        public final Exception error;

        /**
         * Shared instance reused for every failure; it is never successful, has no URL and uses
         * the app-wide rewriter.
         */
        public static final Response EMPTY = new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false);

        private Response(okhttp3.HttpUrl feedUrl, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304, Exception error) {
            this.url = feedUrl;
            // A null rewriter falls back to the app-wide one, so urlRewriter is never null here.
            this.urlRewriter = urlRewriter == null ? App.getURLWriter():  urlRewriter;
            this.stories = stories;
            this.metadata = metadata;
            this.responseTimestamp = responseTimestamp;
            this.isSuccessful = isSuccessful;
            this.is304 = is304;
            this.error = error;
        }

        private Response(okhttp3.HttpUrl feedUrl, URLRewriter urlRewriter, JSONArray stories, JSONObject metadata, long responseTimestamp, boolean isSuccessful, boolean is304) {
            this(feedUrl, urlRewriter, stories, metadata, responseTimestamp, isSuccessful, is304, null);
        }

        /**
         * Returns the first valid item in the response. Applies our definition of valid by having url.
         * @return - The first story having a linked url
         */
        public Story getFirstArticle() {
            // Entries without a URL are skipped; returns null when none qualifies.
            for(int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));
                if (!TextUtils.isEmpty(story.getUrl())) {
                    return story;
                }
            }
            return null;
        }

        /**
         * Returns all valid items in the response. Applies our definition of valid by having url
         * @return - The stories having a linked url
         */
        public List<Story> getArticles() {
            List<Story>stories = new ArrayList<>();
            for(int i = 0; i < this.stories.length(); i++) {
                Story story = new Story(this.stories.optJSONObject(i));
                if (!TextUtils.isEmpty(story.getUrl())) {
                    stories.add(story);
                }
            }
            return stories;
        }

        /**
         * Finds a particular story in the response by id.
         * @param id
         * @return
         */
        public Story findStory(String id) {
            for(int i = 0; i < stories.length(); i++) {
                Story story = new Story(stories.optJSONObject(i));
                // Matches by story id, not URL; id must be non-null and the first match wins.
                if (id.equals(story.getId())) {
                    return story;
                }
            }
            return  null;
        }

        /**
         * @return The stories response array.
         */
        public JSONArray getStories() {
            return stories;
        }

        /**
         * Unlike getArticles, this iterates every entry, including those without a URL.
         */
        public Iterator<Story> getStoryList() {
            return new Iterator<Story>() {
                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < stories.length();
                }

                @Override
                public Story next() {
                    if (hasNext()) {
                        Story story = new Story(stories.optJSONObject(index));
                        index++;
                        return story;
                    }
                    // Returns null past the end instead of throwing NoSuchElementException.
                    return null;
                }

            };

        }

        /**
         * @return The metadata object in the response.
         */
        public JSONObject getMetadata() {
            return metadata;
        }

        /**
         * @return the response timestamp.
         */
        public long getResponseTimestamp() {
            return responseTimestamp;
        }

        /**
         * @return whether the download was successful or not.
         */
        public boolean isSuccessful () { return this.isSuccessful; }

        /**
         * @return whether the download completed without a 304 or not.
         */
        public boolean hasChanged () { return !is304; }

        public static Response saved() {
            // Saved stories always report success with timestamp 0 and no URL.
            return new Response(null, null, StoryManager.getMarkedUpSavedStories(), new JSONObject(), 0, true, false);
        }

        public static Response emptyWithError(Exception e) {
            return new Response(null, null, new JSONArray(), new JSONObject(), 0, false, false, e);
        }
    }

}
