/*
 * Supplies a ViewPager2 with one timeline fragment per feed reference. A feed whose identifier
 * equals the saved feed id gets a saved-stories fragment, and every other feed gets a feed
 * timeline. Pages are tracked by item ids hashed from each feed's identifier and URL: getItemId
 * and containsItem share that hash, and getFragment rebuilds the "f" plus id tag from it to find
 * the live fragment in the child fragment manager. An optional story anchor is used by the first
 * created fragment whose feed matches it. Position lookups return null, -1 or hidden for
 * out-of-range positions.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;

import java.util.ArrayList;
import java.util.Optional;

/**
 * TimelinePagerAdapter supplies one timeline fragment per FeedReference to a viewpager2.
 *
 * It takes an ArrayList<FeedReference> as its data source and creates each page's fragment
 * from the identifier of the matching FeedReference.
 *
 * Changes to the underlying datasource are handled by setFeeds(ArrayList<FeedReference>),
 * which replaces the list and calls notifyDataSetChanged().
 */
public class TimelinePagerAdapter extends FragmentStateAdapter {
    private ArrayList<FeedReference> feeds;
    @NonNull
    private final FragmentManager fragmentManager;
    @NonNull
    private final String fragmentGroupName;
    /**
     * Longer titles are cut to 29 characters, trimmed, and given an ellipsis.
     */
    private static final int maxTitleLength = 30;

    /**
     * Holds a feed identifier and a story id, and is cleared once used so that only one fragment
     * opens at the anchored story.
     */
    private Pair<String, String> storyAnchor;

    public TimelinePagerAdapter(@NonNull final Fragment fragment, @NonNull final ArrayList<FeedReference> timelines, @Nullable Pair<String, String> initialStoryAnchor) {
        super(fragment);
        this.fragmentManager = fragment.getChildFragmentManager();
        this.feeds = timelines;
        this.storyAnchor = initialStoryAnchor;
        // The group name comes from the host fragment's "group" argument and defaults to
        // "unknown"; only the saved timeline fragment receives it.
        if (fragment.getArguments() != null){
            fragmentGroupName = fragment.getArguments().getString("group", "unknown");
        } else {
            fragmentGroupName = "unknown";
        }
    }

    @Override
    public int getItemCount() { return feeds.size(); }

    @Override
    public boolean containsItem(long itemId) {
        // This must use the same hash as getItemId, or FragmentStateAdapter would treat pages that
        // still exist as removed and discard their saved state.
        return feeds.stream().anyMatch(f -> itemIdForFeedReference(f) == itemId);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        FeedReference ref = feeds.get(position);
        // A null identifier becomes "" so the saved-feed comparison and the feed fragment both get
        // a non-null id.
        String feedId = (ref.identifier != null) ? ref.identifier : "";
        @Nullable String startingStoryId = null;
        if (storyAnchor != null) {
            if (ref.identifier != null && ref.identifier.equals(storyAnchor.first)) {
                startingStoryId = storyAnchor.second;
                storyAnchor = null; //Prevent any further creations using our preferred story
            }
        }
        // The saved feed never gets a starting story id, even when the anchor matched it and was
        // cleared above.
        if (TextUtils.equals(feedId, StoryManager.getSavedFeedId())) {
            return SavedTimelineFragment.createWithName(this.fragmentGroupName, StoryManager.getSavedFeedId());
        } else {
            return FeedTimelineFragment.create(feedId, startingStoryId);
        }
    }

    @Nullable
    public FeedReference firstFeedWithId(final String feedId) {
        //If "feedId" is found in the ArrayList of FeedReference objects attached to the
        //adapter, then return the object containing that id.
        Optional<FeedReference> matchingFirstFeed = feeds.stream().filter(f -> (f.identifier != null && f.identifier.equals(feedId))).findFirst();
        return matchingFirstFeed.orElse(null);
    }

    @Nullable
    public FeedReference firstFeedWithCollectionParent(String collectionParentId) {
        // Feeds without an identifier are skipped even when their collection parents would match.
        return feeds.stream().filter(
                f -> (f.identifier != null && f.collectionParents.contains(collectionParentId))
        ).findFirst().orElse(null);
    }

    public CharSequence getPageTitle(int position) {
        CharSequence titleCharSequence = null;
        if (position >= 0 && position < feeds.size()) {
            FeedReference fr = feeds.get(position);
            String titleStr = fr.title;
            if (fr.isDraft) {
                titleStr = "[Draft] " + titleStr;
            }
            // The "[Draft] " prefix counts toward the limit. For example, a 40-character title
            // keeps its first 29 characters, trimmed, plus "…", so the result has at most 30
            // characters.
            if (titleStr.length() > maxTitleLength) {
                titleStr = titleStr.substring(0, maxTitleLength - 1).trim() + "\u2026";
            }
            titleCharSequence = titleStr;
        }
        return titleCharSequence;
    }

    @Nullable
    public String getFeedId(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position).identifier;
        } else {
            return null;
        }
    }

    @Nullable
    public FeedReference getFeed(int position) {
        if (position >= 0 && position < feeds.size()) {
            return feeds.get(position);
        } else {
            return null;
        }
    }

    public Boolean isHidden(int position) {
        // Positions outside the list count as hidden
        return (position < 0 || position >= feeds.size()) || (feeds.get(position).isHidden());
    }

    public int indexOfFeedId(final String feedId) {
        // This finds the first feed with a matching identifier and maps it back to a position with
        // indexOf; it returns -1 when none matches.
        return feeds.stream().filter(f -> (f.identifier != null && f.identifier.equals(feedId)))
                .findFirst()
                .map(item -> feeds.indexOf(item))
                .orElse(-1);
    }

    public void setFeeds(ArrayList<FeedReference> feeds) {
        this.feeds = feeds;
        // This is a full refresh, and item ids decide which existing fragments are kept.
        notifyDataSetChanged();
    }

    // The item id is derived from the feed's identifier and url
    @Override
    public long getItemId(int position) {
        FeedReference ref = feeds.get(position);
        return itemIdForFeedReference(ref);
    }

    private int itemIdForFeedReference(FeedReference ref) {
        // Hashes the identifier joined with the URL string, so two feeds differing only in URL get
        // different pages. The int result is widened to long by callers.
        return (ref.identifier + ref.url.toExternalForm()).hashCode();
    }

    // Looks up the fragment by the "f" + item id tag used by FragmentStateAdapter
    public TimelineFragment getFragment(int position){
        FeedReference feedRef = this.getFeed(position);
        // If no feed is at this position, the position itself serves as the id. The cast result is
        // null when no fragment carries the tag.
        long fragID = (feedRef != null) ? itemIdForFeedReference(feedRef) : position;
        return (TimelineFragment) fragmentManager.findFragmentByTag("f" + fragID);
    }
}
