/*
 * Pushes a theme's subscribe colours and fonts onto the subscribe screen: the root scroll view
 * background, the title, subtitle and notes texts, the cancel button's background, stroke and
 * text, and the retry button's font. setTheme and invalidateAll set bits in mDirtyFlags and
 * request a rebind. executeBindings takes and clears them under the lock and, if any is set,
 * applies all values together. The toggle group, feature and options containers and the two
 * remaining texts are reachable as fields but never bound.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentSubscribeBindingImpl extends FragmentSubscribeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.subscribe_toggle, 6);
        sViewsWithIds.put(R.id.subscribe_feature, 7);
        sViewsWithIds.put(R.id.subscription_options, 8);
        sViewsWithIds.put(R.id.subscribe_retry_title, 9);
        sViewsWithIds.put(R.id.subscribed_already, 10);
    }
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public FragmentSubscribeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots in total, the highest index being 10 from the id table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentSubscribeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts fix which slot feeds which field: 1 title, 2 subtitle, 3 retry button, 4
        // notes, 5 cancel button. The id-table views fill slots 6 to 10.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.button.MaterialButtonToggleGroup) bindings[6]
            , (android.widget.TextView) bindings[10]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (android.widget.LinearLayout) bindings[8]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Only the six tagged views, slots 0 to 5, get their binding tags cleared.
        this.mboundView0.setTag(null);
        this.subscribeCancelbutton.setTag(null);
        this.subscribeNotes.setTag(null);
        this.subscribeSubtitle.setTag(null);
        this.subscribeTitle.setTag(null);
        this.subscriptionFetchRetry.setTag(null);
        setRootTag(root);
        // Schedules the first pass so the theme, or the null-theme defaults, reach the views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x2 marks a full rebind without a theme change. executeBindings masks with 0x3, so
            // either bit triggers the same work.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            // Other variable ids are ignored and reported as false. A value that is not a
            // BoltTheme fails the cast with ClassCastException.
            setTheme((BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setTheme(@Nullable BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of BR.theme hear of the change before the views update, since the rebind is
        // only requested here.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot-and-clear under the lock, so a concurrent setTheme re-marks the binding rather
        // than being cleared by this pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeSubscribeBackgroundColour = 0;
        int themeSubscribeCancelButtonBackgroundColour = 0;
        int themeSubscribeCancelButtonBorderColour = 0;
        int themeSubscribeCancelButtonTintColour = 0;
        android.graphics.Typeface themeSubscribeCancelButtonFont = null;
        int themeSubscribeLabelColour = 0;
        android.graphics.Typeface themeSubscribeLabelFont = null;
        int themeSubscribeSubtitleColour = 0;
        android.graphics.Typeface themeSubscribeSubtitleFont = null;
        int themeSubscribeTitleColour = 0;
        android.graphics.Typeface themeSubscribeTitleFont = null;
        android.graphics.Typeface themeSubscribeReloadProductsButtonFont = null;

        // A null theme leaves every colour 0 and every font null, and those values are still
        // applied below.
        if ((dirtyFlags & 0x3L) != 0) {
            if (theme != null) {
                themeSubscribeBackgroundColour = theme.getSubscribe_background_colour();
                themeSubscribeCancelButtonBackgroundColour = theme.getSubscribe_cancel_button_background_colour();
                themeSubscribeCancelButtonBorderColour = theme.getSubscribe_cancel_button_border_colour();
                themeSubscribeCancelButtonTintColour = theme.getSubscribe_cancel_button_tint_colour();
                themeSubscribeCancelButtonFont = theme.getSubscribe_cancel_button_font();
                themeSubscribeLabelColour = theme.getSubscribe_label_colour();
                themeSubscribeLabelFont = theme.getSubscribe_label_font();
                themeSubscribeSubtitleColour = theme.getSubscribe_subtitle_colour();
                themeSubscribeSubtitleFont = theme.getSubscribe_subtitle_font();
                themeSubscribeTitleColour = theme.getSubscribe_title_colour();
                themeSubscribeTitleFont = theme.getSubscribe_title_font();
                themeSubscribeReloadProductsButtonFont = theme.getSubscribe_reload_products_button_font();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // setBackgroundTintList exists from API 21. On older devices the cancel button's
            // background colour is not set here, while its stroke, text colour and font still are.
            if (getBuildSdkInt() >= 21) {
                this.subscribeCancelbutton.setBackgroundTintList(Converters.convertColorToColorStateList(themeSubscribeCancelButtonBackgroundColour));
            }
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeSubscribeBackgroundColour));
            this.subscribeCancelbutton.setStrokeColor(Converters.convertColorToColorStateList(themeSubscribeCancelButtonBorderColour));
            this.subscribeCancelbutton.setTextColor(themeSubscribeCancelButtonTintColour);
            this.subscribeCancelbutton.setTypeface(themeSubscribeCancelButtonFont);
            this.subscribeNotes.setTextColor(themeSubscribeLabelColour);
            this.subscribeNotes.setTypeface(themeSubscribeLabelFont);
            this.subscribeSubtitle.setTextColor(themeSubscribeSubtitleColour);
            this.subscribeSubtitle.setTypeface(themeSubscribeSubtitleFont);
            this.subscribeTitle.setTextColor(themeSubscribeTitleColour);
            this.subscribeTitle.setTypeface(themeSubscribeTitleFont);
            // The retry button takes only its font from the theme; no colour of it is set here.
            this.subscriptionFetchRetry.setTypeface(themeSubscribeReloadProductsButtonFont);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
