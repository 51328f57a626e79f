/*
 * Drives a horizontal RecyclerView strip of story thumbnails, each labelled with a page number or
 * a short title, with one position highlighted as selected. setItems replaces the list, rebuilds
 * the labels and can scroll to the selection. A tap updates the highlight at once and passes the
 * story to the caller's callback 250 ms later, while selectStory finds a story by absolute URL,
 * selects it and scrolls to it. Thumbnails are fetched through the active bundle, sized from the
 * bound image view, and kept in a ten-entry LRU cache keyed by thumbnail URL that all holders
 * share.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Range;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.util.ArrayList;
import java.util.List;

public class ScrubberAdapter extends RecyclerView.Adapter<ScrubberAdapter.ViewHolder> {

    List<Story> items = new ArrayList<>();
    /**
     * Receives the tapped story and its position after the delay in onItemSelected; when null, no
     * click listener is attached to the items.
     */
    final IRunnableWith2<Story, Integer> onItemSelected;
    /**
     * Run after scrolling to the selection, but only when the selected item's view was already at
     * least partly on screen before the scroll.
     */
    final Runnable onSyncPositions;
    /**
     * One label per position, with -1 for stories that skip numbering, or null when any story has
     * a short title so that short titles are shown instead.
     */
    int[] pageNumberMap;

    private final RecyclerView recyclerView;
    private final Drawable placeholderDrawable;

    public ScrubberAdapter(RecyclerView recyclerView, IRunnableWith2<Story, Integer> onItemSelected, Runnable onSyncPositions) {
        this.recyclerView = recyclerView;
        this.onItemSelected = onItemSelected;
        this.onSyncPositions = onSyncPositions;

        // Simplifying assumption here that all placeholder images have same dimensions
        // Be sure to define this custom image in the theme if used!
        this.placeholderDrawable = App.getTheme().getNavigator_placeholder_image();
    }

    @NonNull
    @Override
    public ScrubberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrubberAdapter.ViewHolder holder, int position) {
        holder.onBind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Range<Integer> horizontalExtentForPageThumb(int index) {
        int offset = Display.dpToPixels(10);
        int x = (int) Math.floor(Resources.getSystem().getDisplayMetrics().density * (2.5F + 3.5F));
        // Width of one thumbnail slot: x, plus the padding, plus 194dp scaled by the placeholder's
        // width-to-height ratio in integer arithmetic. For example, if dpToPixels gives 20 and 388
        // at density 2 and the placeholder is 100x150, then 388*100/150 = 258 and w = 12+20+258 =
        // 290.
        int w = x + offset + Display.dpToPixels(194) * placeholderDrawable.getIntrinsicWidth() / placeholderDrawable.getIntrinsicHeight();
        // Continuing the example: index 0 spans 20..290 and index 1 spans 310..580. The lower
        // bound adds the same leading padding that onBind gives only to position 0.
        return new android.util.Range<>(offset + index * w, (1 + index) * w);
    }

    /**
     * Numbers stories from 1 in list order, leaving out those flagged skipPageNumber, so flags
     * [false, true, false] give [1, -1, 2]. It returns null as soon as any story has a short
     * title.
     */
    private static int[] computePageNumberMap(List<Story> stories) {
        int[] pageNumberMap = new int[stories.size()];
        int nextPageNumber = 1;
        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);
            if (story.getShortTitle() != null) {
                return null;
            }
            if (story.getNavigatorStyle().skipPageNumber) {
                pageNumberMap[i] = -1;
            }
            else {
                pageNumberMap[i] = nextPageNumber++;
            }
        }
        return pageNumberMap;
    }

    /**
     * Keeps the given list reference and sets selectedPosition directly without per-item
     * notifications, because notifyDataSetChanged rebinds every item anyway. Scrolling happens
     * only when animated is true.
     */
    public void setItems(List<Story> items, int selectedPosition, boolean animated) {
        this.items = items;
        this.selectedPosition = selectedPosition;

        pageNumberMap = computePageNumberMap(items);
        notifyDataSetChanged();

        if (animated) {
            scrollToSelectedItem();
        }
    }

    // region Selection

    public int selectedPosition = 0;

    /**
     * Selects the first item whose absolute URL matches. A null story or a story with no match
     * leaves the selection unchanged.
     */
    public void selectStory(Story story) {
        if (story != null) {
            String absURL = story.getAbsoluteUrl();
            for (int i = 0; i < items.size(); i++) {
                if (absURL.equals(items.get(i).getAbsoluteUrl())) {
                    selectItem(i);
                    break;
                }
            }
        }
    }

    private void selectItem(int index) {
        setSelectedPosition(index);
        scrollToSelectedItem();
    }

    /**
     * Checks the visibility before scrolling, because after scrollToPosition the item is on screen
     * and the check would no longer tell the two cases apart.
     */
    private void scrollToSelectedItem() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                View itemView = layoutManager.findViewByPosition(selectedPosition);
                // With these arguments the check is true if any part of the view is visible. A
                // null view means the position is not laid out, so onSyncPositions is skipped.
                boolean partiallyVisibleBefore = (itemView != null && layoutManager.isViewPartiallyVisible(itemView, false, true));

                layoutManager.scrollToPosition(selectedPosition);

                if (onSyncPositions != null && partiallyVisibleBefore) {
                    onSyncPositions.run();
                }
            }
        }
    }

    /**
     * The highlight moves at once, but the callback runs 250 ms later on the RecyclerView's queue.
     * Without a RecyclerView the callback never runs.
     */
    private void onItemSelected(Story story, int position) {
        setSelectedPosition(position);

        if (recyclerView == null) {
            return;
        }

        recyclerView.postDelayed(() -> onItemSelected.run(story, position), 250);
    }

    /**
     * Notifies both the old and the new position so that both rebind with the correct highlight.
     * Selecting the current position does nothing.
     */
    private void setSelectedPosition(int position) {
        if (selectedPosition != position) {
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            notifyItemChanged(selectedPosition);
        }
    }

    // endregion

    // region Thumbnail Loading and Caching

    // The cache assumes that the context involved has a lifetime greater or equal than the cache
    final LruCache<String, Drawable> cachedDrawables = new LruCache<>(10);

    /**
     * Both cache accessors lock the adapter instance, so a put from a load callback and a get
     * during binding do not overlap.
     */
    private void putCachedDrawable(String key, Drawable drawable) {
        synchronized (this) {
            cachedDrawables.put(key, drawable);
        }
    }

    private Drawable getCachedDrawable(String key) {
        synchronized (this) {
            return cachedDrawables.get(key);
        }
    }

    // endregion

    // region ViewHolder

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;
        final ImageView placeHolderImage;
        final FrameLayout selectedHighlight;
        final BoltTheme.FontStyle titleFontStyle = App.getTheme().getNavigator_title_fontstyle();

        /**
         * Inflates the item without attaching it to the parent, because RecyclerView attaches
         * holder views itself.
         */
        public ViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_scrubber_item, parent, false));

            title = itemView.findViewById(R.id.title_label);
            title.setTypeface(App.getTheme().getNavigator_title_font());
            title.setTextColor(App.getTheme().getNavigator_title_text_colour());
            titleFontStyle.apply(title, 12);

            image = itemView.findViewById(R.id.image);
            placeHolderImage = itemView.findViewById(R.id.placeholder_image);
            selectedHighlight = itemView.findViewById(R.id.selected_highlight);
        }

        @SuppressLint("CheckResult")
        public void onBind(final Story story, final int position) {
            // Reads the adapter's selection at bind time; the notifyItemChanged calls in
            // setSelectedPosition trigger the rebind that refreshes this.
            boolean selected = (position == selectedPosition);

            int offset = Display.dpToPixels(10);
            // Only the first item gets leading padding, and every item gets trailing padding. This
            // matches the offsets used in horizontalExtentForPageThumb.
            itemView.setPaddingRelative((position == 0) ? offset : 0, 0, offset, 0);

            if (pageNumberMap != null) {
                int pageNumber = pageNumberMap[position];
                title.setText(titleFontStyle.transform(Integer.toString(pageNumber)));
                // A skipped page still gets the text "-1" but is made invisible, so it keeps its
                // layout space.
                title.setVisibility((pageNumber < 0) ? View.INVISIBLE : View.VISIBLE);
            }
            else {
                String titleStr = story.getShortTitle();
                if (titleStr == null) {
                    titleStr = "";
                }
                title.setText(titleFontStyle.transform(titleStr));
                title.setVisibility(View.VISIBLE);
            }

            selectedHighlight.setBackground(selected ? new ColorDrawable(App.getTheme().getNavigator_selected_tint_colour()) : null);
            placeHolderImage.setImageDrawable(placeholderDrawable);

            itemView.setSelected(selected);

            // The thumbnail URL is both the cache key and the view tag that records which request
            // the ImageView currently belongs to.
            String tag = story.getThumbnailUrl();

            Drawable cachedDrawable = getCachedDrawable(tag);
            if (cachedDrawable == null) {
                // Clears any thumbnail left by the recycled view's previous story, so it is not
                // shown while the new one loads.
                image.setImageDrawable(null);
                image.setTag(tag);
                image.setContentDescription(null);

                if (!TextUtils.isEmpty(tag)) {

                    image.setContentDescription(story.getTitle());

                    // Need to wait for image.getHeight()
                    image.post(() -> {
                        // Resize the thumbnail if it begins to get larger than the scrubber
                        Size desiredSize = (image.getHeight() > 0 && image.getHeight() < App.getDevice().getScreenMinorSize())
                                ? new Size(image.getWidth(), image.getHeight())
                                : new Size(placeholderDrawable.getIntrinsicWidth(), placeholderDrawable.getIntrinsicHeight());

                        BoltBundle.activeBundle.getBitmapDrawable(tag, desiredSize, drawable -> {
                            // If the view has since been rebound to another story, its tag has
                            // changed, so a late result is dropped and not cached. Null results
                            // are never cached.
                            if (tag.equals(image.getTag()) && drawable != null) {
                                image.setImageDrawable(drawable);
                                putCachedDrawable(tag, drawable);
                            }
                        });
                    });
                }
            }
            else {
                // On a cache hit the tag is still updated, so any load still pending for this
                // view's earlier story fails its tag check.
                image.setTag(tag);
                image.setImageDrawable(cachedDrawable);
            }

            // Set up interaction (click listener)
            if (onItemSelected != null) {
                // The listener captures the story and position from this bind, so it is refreshed
                // on every rebind.
                itemView.setOnClickListener(v -> {
                    // Model state data change
                    ScrubberAdapter.this.onItemSelected(story, position);
                });
            }
        }
    }

    // endregion
}
