/*
 * Supplies a ViewPager2 with one ContentFragment per page, where a page is either a left/right
 * spread of two stories or a single story, or, when built from a URL alone, one page that loads
 * that URL. buildSpreadPages groups the story list into pages. The constructor and setItems then
 * pick the spread grouping or a one-story-per-page grouping, depending on whether any story has a
 * spread affinity and spreads are allowed. Lookup methods translate between page positions, story
 * indexes and PDF URLs. Item ids come from the URLs on each page so pages keep their fragments
 * across rebuilds, and a reserved id keeps the URL page's fragment when a story takes its place.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.ContentFragmentArgs;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ArticleContentPagerAdapter extends FragmentStateAdapter {

    /**
     * Reserved item id for the page opened from a URL; containsItem accepts it even when no story
     * page matches, so that fragment is kept.
     */
    private final static int URL_ITEM_ID = Integer.MAX_VALUE;

    private final String sourceScreen;
    private final String feedId;

    private String url;
    /**
     * Position that reports URL_ITEM_ID, or -1 when no page is tied to the URL.
     */
    private int urlItemPosition = -1;
    /**
     * Set by suppressSavedState and cleared by the next getItemId call; while set, containsItem
     * reports every id as absent.
     */
    private boolean savedStateDisabled;

    private List<Story> articles;
    public final boolean allowSpreads;
    private final FragmentManager fragmentManager;

    /**
     * Holds the grouping with spreads applied even when pages uses single-story pages, so
     * getFullSpreadPagesFromStory can still find a story's partner.
     */
    private List<Pair<Story, Story>> spreads;
    private List<Pair<Story, Story>> pages;
    /**
     * Set by buildSpreadPages when any story has an affinity other than none, even in the pass
     * that ignores spreads; it stays true for later rebuilds.
     */
    public boolean hasSpreads = false;

    public ArticleContentPagerAdapter(ContentGroupFragment fragment, String sourceScreen, String feedId, List<Story> stories) {
        super(fragment);
        // RecyclerView will not restore its saved layout state for this adapter while the policy
        // is PREVENT, and nothing here changes it.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT);

        this.sourceScreen = sourceScreen;
        this.feedId = feedId;

        this.articles = stories;
        this.url = null;
        // Spreads need both the user setting and landscape orientation at construction; the value
        // is final for this adapter's lifetime.
        this.allowSpreads = App.userAllowSpreadsSetting() && fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Building the spread grouping first sets hasSpreads, which the next line reads; without
        // spreads or permission, pages falls back to one story per page.
        this.spreads = buildSpreadPages(true);
        pages = (hasSpreads && this.allowSpreads) ? spreads : buildSpreadPages(false);

        this.fragmentManager = fragment.getChildFragmentManager();
    }

    public ArticleContentPagerAdapter(ContentGroupFragment fragment, String sourceScreen, String url) {
        super(fragment);
        this.sourceScreen = sourceScreen;
        this.feedId = null;
        this.articles = null;
        this.url = url;
        // pages stays empty in this mode, so getItemCount reports 1, createFragment passes the
        // URL, and position 0 reports URL_ITEM_ID.
        this.urlItemPosition = 0;
        this.allowSpreads = App.userAllowSpreadsSetting() && fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        pages = spreads = new ArrayList<>();
        this.fragmentManager = fragment.getChildFragmentManager();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Captures the story shown at currentItem before the rebuild, finds it in the new pages, and,
     * if its position changed, moves that item instead of refreshing everything. When no story was
     * shown (URL mode, currentItem 0, oldListLength not -1), the story at index oldListLength of
     * the new list takes the URL page's place. For example, with oldListLength 2 and no spreads it
     * lands at position 2. oldListLength must then be a valid index into stories.
     */
    public void setItems(List<Story> stories, int oldListLength, int currentItem, boolean triggerDelayedRefresh) {
        final Story itemForUpdate = getBestStoryForIndex(currentItem);

        this.articles = stories;
        this.spreads = buildSpreadPages(true);
        pages = (hasSpreads && this.allowSpreads) ? spreads : buildSpreadPages(false);

        final boolean allowUrlForUpdate = itemForUpdate == null && url != null && currentItem == 0 && oldListLength != -1;
        final Story updateContent = allowUrlForUpdate ? articles.get(oldListLength) : itemForUpdate;

        if (updateContent != null) {
            int spreadIndex = getSpreadIndexOf(updateContent);
            // Moving urlItemPosition to the new position keeps URL_ITEM_ID on the moved page, so
            // the fragment already showing the URL is reused.
            if (allowUrlForUpdate) this.urlItemPosition = spreadIndex;

            if (spreadIndex != -1 && currentItem != spreadIndex) {
                notifyItemMoved(currentItem, spreadIndex);
                // With triggerDelayedRefresh the URL tie is dropped and the page is rebound under
                // its story-based id.
                if (triggerDelayedRefresh) {
                    url = null;
                    urlItemPosition = -1;
                    notifyItemChanged(spreadIndex);
                }
                return;
            }
        }
        // Reached when the current story is gone, stayed at the same position, or nothing was
        // shown; every page is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        ContentFragment contentFragment = new ContentFragment();
        ContentFragmentArgs.Builder builder = new ContentFragmentArgs.Builder();
        builder.setSourceScreen(sourceScreen);
        if (!pages.isEmpty()) {
            builder.setFeedId(feedId);
            // A position past the end of pages gets no story JSON, only the source screen and feed
            // id.
            if (pages.size() > 0 && position < pages.size()) {
                final Pair<Story, Story> pair = pages.get(position);
                // The left side wins; a lone right-hand page has a null left.
                final Story storyToUse = (pair.first != null ? pair.first : pair.second);
                builder.setStoryJson(storyToUse.toString());
            }
        } else if (url != null) {
            // Used only when pages is empty, as in URL mode.
            builder.setUrl(url);
        }
        contentFragment.setArguments(builder.build().toBundle());
        return contentFragment;
    }

    @Override
    public int getItemCount() {
        // At least one page, so the URL-only adapter, whose pages is empty, still shows its page.
        return pages.size() > 0 ? pages.size() : 1;
    }

    public ContentFragment getFragment(int position) {
        // FragmentStateAdapter tags each fragment it adds as "f" plus its item id; this returns
        // null when no fragment for that position is attached.
        return ((ContentFragment) fragmentManager.findFragmentByTag("f" + getItemId(position)));
    }

    /**
     * Matches on absolute URL; returns 0 both for a match at index 0 and for no match or a null
     * story.
     */
    public int getStoryIndex(Story story) {
        if (story != null) {
            for (int i = 0; i < articles.size(); i++) {
                Story mStory = articles.get(i);
                if (story.getAbsoluteUrl().equals(mStory.getAbsoluteUrl())) {
                    return i;
                }
            }
        }
        return 0;
    }

    public Story getBestStoryForIndex(int index) {
        if (index >= 0 && index < pages.size()) {
            Pair<Story, Story> pair = pages.get(index);
            return pair.first != null ? pair.first : pair.second;
        }
        return null;
    }

    /**
     * Returns the article index of whichever of the page's two stories comes first in articles, or
     * 0 when out of range or unmatched. For example, articles A none, B auto, C auto with PDFs
     * give pages [(A, null), (B, C)], and spread index 1 returns 1.
     */
    public int spreadIndexToStoryIndex(int spreadIndex) {
        if (spreadIndex >= 0 && spreadIndex < pages.size()) {
            final Pair<Story, Story> pageIndex = pages.get(spreadIndex);

            for (int i = 0; i < articles.size(); i++) {
                Story mStory = articles.get(i);
                if ((pageIndex.first != null && pageIndex.first.getAbsoluteUrl().equals(mStory.getAbsoluteUrl())) ||
                        (pageIndex.second != null && pageIndex.second.getAbsoluteUrl().equals(mStory.getAbsoluteUrl()))) {
                    return i;
                }
            }
        }
        return 0;
    }

    public int getSpreadIndexOf(Story story) {
        return getSpreadIndexOf(story, -1);
    }

    /**
     * Matches the story on either side by absolute URL, so story must not be null; in pages [(A,
     * null), (B, C)], story C gives 1.
     */
    public int getSpreadIndexOf(Story story, int defaultIndex) {
        for (int i = 0; i < pages.size(); i++) {
            final Pair<Story, Story> spread = pages.get(i);
            if ((spread.first != null && spread.first.getAbsoluteUrl().equals(story.getAbsoluteUrl())) ||
                    (spread.second != null && spread.second.getAbsoluteUrl().equals(story.getAbsoluteUrl()))) {
                return i;
            }
        }
        return defaultIndex;
    }

    /**
     * Searches the pages currently shown; a null or empty URL returns null.
     */
    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String url) {
        if (TextUtils.isEmpty(url)) return null;

        return pages.stream().filter(pair ->
                (pair.first != null && pair.first.getPdfUrl().equals(url)) ||
                        (pair.second != null && pair.second.getPdfUrl().equals(url))
        ).findFirst().orElse(null);
    }

    /**
     * Searches spreads rather than pages, so it finds a story's full pair even while single-story
     * pages are shown.
     */
    public Pair<Story, Story> getFullSpreadPagesFromStory(Story nonSpreadStory) {
        String url = nonSpreadStory.getPdfUrl();

        if (TextUtils.isEmpty(url)) return null;

        return spreads.stream().filter(pair ->
                (pair.first != null && pair.first.getPdfUrl().equals(url)) ||
                        (pair.second != null && pair.second.getPdfUrl().equals(url))
        ).findFirst().orElse(null);
    }

    /**
     * Walks articles in order, holding a left candidate in lastStory until a partner arrives. A
     * story with no PDF URL, and every story when includeSpreads is false, counts as affinity
     * none: it gets its own page and first flushes any waiting left story as a single page. For
     * example, with PDFs and affinities A none, B auto, C auto, D auto: A gives (A, null), B
     * waits, C gives (B, C), and D waits and is flushed at the end as (D, null).
     */
    private ArrayList<Pair<Story, Story>> buildSpreadPages(boolean includeSpreads) {
        ArrayList<Pair<Story, Story>> _pages = new ArrayList<Pair<Story, Story>>();
        int idx = 0;
        Story lastStory = null;

        for (Story story : articles) {
            Story.SpreadAffinity affinity = story.getSpreadAffinity();
            if (affinity != Story.SpreadAffinity.none) {
                hasSpreads = true;
            }

            if (!includeSpreads || TextUtils.isEmpty(story.getPdfUrl())) {
                affinity = Story.SpreadAffinity.none;
            }

            if (affinity == Story.SpreadAffinity.none) {
                if (lastStory != null) {
                    _pages.add(Pair.create(lastStory, null));
                }
                _pages.add(Pair.create(story, null));
                lastStory = null;
            } else if (affinity == Story.SpreadAffinity.auto) {
                // An auto story at index 0 has nothing before it, so it becomes a right-hand page
                // with a null left.
                if (idx == 0) {
                    _pages.add(Pair.create(lastStory, story));
                } else {
                    if (lastStory != null) {
                        _pages.add(Pair.create(lastStory, story));
                        lastStory = null;
                    } else {
                        //Failover if we don't find a right
                        lastStory = story;
                    }
                }
            } else if (affinity == Story.SpreadAffinity.left) {
                if (lastStory != null) {
                    _pages.add(Pair.create(lastStory, null));
                }
                lastStory = story;
            } else if (affinity == Story.SpreadAffinity.right) {
                // A right story pairs with any waiting left story, or stands alone with a null
                // left.
                _pages.add(Pair.create(lastStory, story));
                lastStory = null;
            }
            idx++;
        }

        // Flushes a left story still waiting for a partner.
        if (lastStory != null) {
            _pages.add(Pair.create(lastStory, null));
        }

        return _pages;
    }

    /**
     * Makes containsItem report every id as absent until the next getItemId call, so
     * FragmentStateAdapter may drop kept fragments and saved state.
     */
    public void suppressSavedState() {
        savedStateDisabled = true;
    }

    @Override
    public long getItemId(int position) {
        // Any id lookup ends the suppression, including the lookups made inside containsItem.
        savedStateDisabled = false;

        if (urlItemPosition != -1 && position == urlItemPosition) {
            return URL_ITEM_ID;
        }
        if (!pages.isEmpty() && position < pages.size()) {
            final Pair<Story, Story> pair = pages.get(position);
            String leftLabel = pair.first != null ? pair.first.getAbsoluteUrl() + pair.first.getPdfUrl() : "";
            String rightLabel = pair.second != null ? pair.second.getAbsoluteUrl() + pair.second.getPdfUrl() : "";
            // Hashes both sides' absolute and PDF URLs, so the same pair keeps the same id, and
            // its fragment, when the list is rebuilt or reordered.
            return (leftLabel + rightLabel).hashCode();
        }
        // Positions outside pages, such as position 0 with empty pages and no URL position set,
        // use the superclass id.
        return super.getItemId(position);
    }

    @Override
    public boolean containsItem(long itemId) {
        if (savedStateDisabled) return false;
        // Groups as (pages non-empty and some page's id equals itemId) or itemId equals
        // URL_ITEM_ID, so the URL id passes even with empty pages. pages.indexOf returns the first
        // equal pair, so duplicate pairs share its id.
        return !pages.isEmpty() && pages.stream().map(page -> getItemId(pages.indexOf(page))).collect(Collectors.toList()).contains(itemId) || itemId == URL_ITEM_ID;
    }
}
