/*
 * Concrete binding for fragment_timelinegroup that maps the inflated views into slots and keeps
 * the timelineGroup background in step with the theme variable. setTheme, directly or through
 * setVariable, stores the theme and raises a dirty bit, then asks for a rebind. executeBindings
 * later copies and clears the bits under the lock. It repaints the background only when the theme
 * bit or the invalidate-all bit is set.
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

public class FragmentTimelinegroupBindingImpl extends FragmentTimelinegroupBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slots 0 and 1 have no id entry; they are timelineGroup (the root) and timelineContainer,
    // whose tags the constructor clears.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.loading_mask, 2);
    sViewsWithIds.put(R.id.timelinegroup_error, 3);
    sViewsWithIds.put(R.id.toolbar_status_shim, 4);
    sViewsWithIds.put(R.id.toolbar_frame, 5);
    sViewsWithIds.put(R.id.toolbar, 6);
    sViewsWithIds.put(R.id.toolbar_custom_view, 7);
    sViewsWithIds.put(R.id.section_tabbar, 8);
    sViewsWithIds.put(R.id.tabbar, 9);
    sViewsWithIds.put(R.id.viewpager, 10);
  }

  public FragmentTimelinegroupBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 11 slots, 0 through 10.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private FragmentTimelinegroupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Argument order is the parent's, not slot order: e.g. slot 8 becomes sectionTabbar, slot 9
    // tabbar and slot 0 timelineGroup.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[2]
        , (com.google.android.material.tabs.TabLayout) bindings[8]
        , (com.google.android.material.tabs.TabLayout) bindings[9]
        , (android.widget.FrameLayout) bindings[1]
        , (android.widget.LinearLayout) bindings[0]
        , (android.view.View) bindings[3]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
        , (android.widget.FrameLayout) bindings[7]
        , (android.widget.FrameLayout) bindings[5]
        , (android.view.View) bindings[4]
        , (androidx.viewpager2.widget.ViewPager2) bindings[10]
        );
    this.timelineContainer.setTag(null);
    this.timelineGroup.setTag(null);
    setRootTag(root);
    // Raises the invalidate-all bit, so the first pass applies a background even if no theme is
    // ever set; colour 0 is then used.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the invalidate-all bit, separate from 0x1 which setTheme raises; executeBindings
        // reacts to either through the mask 0x3.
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
    boolean variableSet = true;
    // Only the theme id is recognised; any other id returns false and stores nothing. A value that
    // is not a BoltTheme fails the cast.
    if (BR.theme == variableId) {
      setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
    // The field is written outside the lock; only the dirty bit is updated under it.
    this.mTheme = Theme;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Tells property observers that theme changed, then schedules executeBindings.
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
    synchronized(this) {
      // Copying and clearing together means a setTheme during this pass leaves its bit set for the
      // next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // After the constructor the flags are 0x2, and after setTheme alone they are 0x1; either
        // ANDed with 0x3 is nonzero, so the background is applied.
        if ((dirtyFlags & 0x3L) != 0) {

                // read theme.timeline_backgroundColour
                int themeTimelineBackgroundColour = 0;
                // A null theme leaves colour 0, which convertColorToDrawable turns into a fully
                // transparent ColorDrawable.
                if (theme != null) {
                    themeTimelineBackgroundColour = theme.getTimeline_backgroundColour();
                }

                androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.timelineGroup, androidx.databinding.adapters.Converters.convertColorToDrawable(themeTimelineBackgroundColour));
            }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): theme
    flag mapping end*/
}
