/*
 * RecyclerView adapter that shows Items as rows of an icon and one line of text, reporting the
 * tapped Item to a click callback. Text colour, typeface and background colour are fixed per
 * adapter and applied to every row on each bind. The item list is the caller's own instance, so
 * changes to it appear only after the adapter is notified. Each row view is inflated from one
 * layout and given the theme's selectable background when its holder is created.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.ArrayList;

public class SingleLineListAdapter extends RecyclerView.Adapter<SingleLineListAdapter.SingleLineItemViewHolder> {
    final IRunnableWith<SingleLineListAdapter.Item> onItemClick;
    /**
     * Read live by getItemCount and onBindViewHolder rather than copied.
     */
    final ArrayList<SingleLineListAdapter.Item> items;
    final Context context;
    private int textColour;
    private int backgroundColour;
    private Typeface typeface;

    public SingleLineListAdapter(Context context,
                                 ArrayList<Item> items,
                                 IRunnableWith<Item> onItemClick,
                                 Typeface typeface,
                                 int textColour,
                                 int backgroundColour) {
        this.context = context;
        this.items = items;
        this.onItemClick = onItemClick;
        this.textColour = textColour;
        this.typeface = typeface;
        this.backgroundColour = backgroundColour;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SingleLineItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same layout and holder.
        return SingleLineItemViewHolder.create(parent, context);
    }

    @Override
    public void onBindViewHolder(SingleLineItemViewHolder holder, int position) {
        final Item item = items.get(position);
        holder.text.setText(item.text);
        // Styling is reapplied on every bind because holders are recycled between positions.
        holder.text.setTextColor(textColour);
        holder.text.setTypeface(typeface);
        holder.icon.setImageDrawable(item.icon);
        holder.itemView.setBackgroundColor(backgroundColour);
        // A new listener each bind captures this position's Item, so a recycled row reports the
        // item it currently shows, not the one it first held.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick.run(item);
            }
        });
    }

    public static class SingleLineItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView text;

        public SingleLineItemViewHolder(View itemView, Context context) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.list_item_icon);
            text = (TextView) itemView.findViewById(R.id.list_item_text);

            // Resolves the theme's selectableItemBackground to give rows pressed and focus
            // feedback; clickable and focusable let them respond to touch and keyboard.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            itemView.setBackgroundResource(outValue.resourceId);
            itemView.setClickable(true);
            itemView.setFocusable(true);
        }

        public static SingleLineItemViewHolder create(ViewGroup parent, Context context) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the RecyclerView attaches the view itself; passing the
            // parent still gives the row its layout params.
            View v = inflater.inflate(R.layout.view_list_item_single_line, parent, false);
            return new SingleLineItemViewHolder(v, context);
        }
    }

    /**
     * Row data; extras are never displayed and only reach the click callback through getExtras.
     */
    public static class Item {
        private Bundle extras;
        private String text;
        private Drawable icon;

        public Item(Drawable icon, String text, Bundle extras) {
            this.icon = icon;
            this.text = text;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }

        public String getText() {
            return text;
        }
    }
}
