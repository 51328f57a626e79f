/*
 * Shows a reorderable list of checkable text rows in a RecyclerView, backed by three parallel
 * lists of labels, values and checked flags that share indexes. The constructor attaches an
 * ItemTouchHelper whose callback starts an up/down drag on long press. Each reported move swaps
 * the entries in all three lists, and the callback tells the view holder to highlight itself while
 * dragged and restore itself afterwards. Tapping a row toggles its flag, but the last checked row
 * cannot be unchecked. The lists are the caller's own objects and are changed in place, so the
 * caller reads the new order and selection from them.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;

import java.util.Collections;
import java.util.List;

public class RecyclerSelectableOrderableListAdapter extends RecyclerView.Adapter<RecyclerSelectableOrderableListAdapter.ItemViewHolder> {

    private final Context context;
    private final ItemTouchHelper reorderTouchCallback;

    public final String tag;

    /**
     * values and itemsChecked need at least as many entries as items, since positions from items
     * index them and onItemMove swaps all three.
     */
    public final List<String> items;
    public final List<String> values;
    public final List<Boolean> itemsChecked;

    private final int textColour;
    private final int textBackgroundColour;
    private final Typeface typeFace;

    public RecyclerSelectableOrderableListAdapter(Context context, RecyclerView recyclerView, String tag, List<String> items, List<String> values, List<Boolean> itemsChecked, Typeface typeFace, int textColour, int textBackgroundColour) {
        this.context = context;
        this.tag = tag;
        this.items = items;
        this.values = values;
        this.itemsChecked = itemsChecked;
        this.textColour = textColour;
        this.typeFace = typeFace;
        this.textBackgroundColour = textBackgroundColour;
        // Attached here, so creating the adapter is enough to enable dragging on the given
        // RecyclerView.
        this.reorderTouchCallback = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this));
        reorderTouchCallback.attachToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_multi_line, parent, false);
        return new ItemViewHolder(rowView, context, textBackgroundColour);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.textView.setText(items.get(position));
        holder.textView.setTextColor(textColour);
        holder.textView.setTypeface(typeFace);
        // Theme tint and row colour are applied on every bind; setBackgroundColor replaces the
        // selectable background set in the view holder.
        holder.textView.setCheckMarkTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_tint_colour()));
        holder.textView.setBackgroundColor(App.getTheme().getSettings_list_row_backgroundColour());
        holder.textView.setChecked(itemsChecked.get(position));

        holder.textView.setOnClickListener(view -> {
            // Reads the position at click time, since notifyItemMoved moves a holder without
            // rebinding, which would leave a captured position stale after a drag.
            final int index = holder.getAdapterPosition();
            final boolean isChecked = itemsChecked.get(index);
            // Unchecking is refused unless at least two rows are checked, so the last checked row
            // stays checked.
            if (isChecked && !hasEnoughCheckedItems()) return;
            itemsChecked.set(index, !isChecked);
            holder.textView.setChecked(itemsChecked.get(index));
        });
    }

    /**
     * Swaps the same two positions in all three lists so labels, values and flags stay aligned;
     * returning true tells ItemTouchHelper the move was applied.
     */
    boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(items, fromPosition, toPosition);
        Collections.swap(values, fromPosition, toPosition);
        Collections.swap(itemsChecked, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's CheckedTextView, its resolved selectable background and the colour used to
     * highlight it while dragged.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        final CheckedTextView textView;
        final int backgroundResourceId;
        final int textBackgroundColour;

        ItemViewHolder(@NonNull View itemView, Context context, int textBackgroundColour) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);

            // Resolves the theme's selectableItemBackground to a resource id for touch feedback
            // and for restoring the row after a drag.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            backgroundResourceId = typedValue.resourceId;

            textView.setBackgroundResource(backgroundResourceId);
            textView.setClickable(true);
            textView.setFocusable(true);

            this.textBackgroundColour = textBackgroundColour;
        }

        @Override
        public void onItemSelected() {
            // Alpha 200 of 255 turns the background colour slightly see-through while the row is
            // dragged.
            itemView.setBackgroundColor(Color.argb(200, Color.red(textBackgroundColour), Color.green(textBackgroundColour), Color.blue(textBackgroundColour)));
        }

        @Override
        public void onItemClear() {
            // The selectable background is set and then replaced by the solid colour, so the row
            // ends with the plain background colour.
            itemView.setBackgroundResource(backgroundResourceId);
            itemView.setBackgroundColor(textBackgroundColour);
        }
    }

    /**
     * Enables long-press dragging up or down with no swiping, forwards each move to the adapter,
     * and drives the holder's highlight hooks.
     */
    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final RecyclerSelectableOrderableListAdapter mAdapter;

        SimpleItemTouchHelperCallback(RecyclerSelectableOrderableListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            // Only rows of the same view type may swap; this adapter has a single view type, so
            // every move passes this check.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            // Vibrates once per reported move, then passes the holders' current positions to the
            // adapter.
            AppUtils.vibrate();
            return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            //Nothing
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any non-idle state starts the highlight; with swiping disabled that means a drag.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    itemViewHolder.onItemSelected();
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Runs when a drag ends or is cancelled, undoing the highlight.
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemClear();
            }
        }
    }

    /**
     * Lets the callback highlight and restore rows without knowing the holder class.
     */
    public interface ItemTouchHelperViewHolder {
        void onItemSelected();
        void onItemClear();
    }

    /**
     * Stops counting at the second checked flag; returns true only when two or more rows are
     * checked.
     */
    private boolean hasEnoughCheckedItems() {
        int nChecked = 0;
        for (Boolean checked : itemsChecked) {
            if (checked){
                nChecked++;
                if (nChecked > 1) return true;
            }
        }
        return false;
    }
}
