/*
 * Concrete binding for fragment_edit_timelines that maps the inflated views into four slots and
 * recolours the scroll area and toolbar from a BoltTheme. The constructor calls invalidateAll, so
 * the first binding pass runs even without a theme. setTheme ORs a dirty bit and requests a
 * rebind, and executeBindings consumes the bits and applies three theme colours.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class FragmentEditTimelinesBindingImpl extends FragmentEditTimelinesBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // scroll_container has an id but no bound expression, so it fills slot 3 and is the only view
    // whose tag is not cleared.
    sViewsWithIds.put(R.id.scroll_container, 3);
  }

  /**
   * 0x1 marks a theme change and 0x2 a full invalidate. The initial -1 sets every bit, and either
   * bit passes the 0x3 test in executeBindings.
   */
  private long mDirtyFlags = -1L;

  public FragmentEditTimelinesBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Four slots, matching indices 0 to 3 below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private FragmentEditTimelinesBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot 0, the root LinearLayout, becomes editTimelines, so the root is also a public field
    // here.
    super(bindingComponent, root, 0
        , (android.widget.LinearLayout) bindings[0]
        , (androidx.core.widget.NestedScrollView) bindings[2]
        , (android.widget.LinearLayout) bindings[3]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
        );
    this.editTimelines.setTag(null);
    this.editTimelinesScrollArea.setTag(null);
    this.toolbar.setTag(null);
    setRootTag(root);
    // Sets bit 0x2 so the first pass applies colours.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Only BR.theme is handled; any other id returns false. A value that is not a BoltTheme throws
    // ClassCastException at the cast.
    boolean variableSet = true;
    if (BR.theme == variableId) {
      setTheme((BoltTheme) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  /**
   * Stores the theme before setting the dirty bit, so the scheduled pass reads the new value.
   */
  public void setTheme(@Nullable BoltTheme Theme) {
    this.mTheme = Theme;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.theme);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Snapshot and clear inside one lock, so a theme set during the pass triggers another one.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Defaults of 0 mean a null theme leaves the backgrounds and title transparent.
    int theme_settings_backgroundColour = 0;
    int theme_settings_toolbar_tintColour = 0;
    int theme_settings_toolbar_backgroundColour = 0;
    com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

    if ((dirtyFlags & 0x3L) != 0) {
                if (theme != null) {
                    // read theme.settings_backgroundColour
                    theme_settings_backgroundColour = theme.getSettings_backgroundColour();
                    // read theme.settings_toolbar_tintColour
                    theme_settings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.settings_toolbar_backgroundColour
                    theme_settings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }
    }
    if ((dirtyFlags & 0x3L) != 0) {
        // The settings background goes on the scroll area rather than the root layout.
        androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.editTimelinesScrollArea, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_settings_backgroundColour));
        this.toolbar.setTitleTextColor(theme_settings_toolbar_tintColour);
        androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_settings_toolbar_backgroundColour));
    }
  }
}
