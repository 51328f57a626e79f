/*
 * Concrete binding for fragment_timeline: it walks the inflated tree once, places views in an
 * index-addressed array and hands them to the parent's fields. The layout binds no variables or
 * expressions. The dirty flag therefore only records that a rebind was asked for, and
 * executeBindings clears it without touching any view.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public class FragmentTimelineBindingImpl extends FragmentTimelineBinding {

  /**
   * No included layouts, so mapBindings has no include slots to resolve.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Maps view ids to array slots 2 to 12; slots 0 and 1 have no id entry and are the root
    // ConstraintLayout and timelineLayoutContainer, whose tags the constructor clears.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.loading_mask, 2);
    sViewsWithIds.put(R.id.timeline_error, 3);
    sViewsWithIds.put(R.id.toolbar_status_shim, 4);
    sViewsWithIds.put(R.id.toolbar_frame, 5);
    sViewsWithIds.put(R.id.toolbar, 6);
    sViewsWithIds.put(R.id.toolbar_custom_view, 7);
    sViewsWithIds.put(R.id.toolbar_barrier, 8);
    sViewsWithIds.put(R.id.swipe_refresh, 9);
    sViewsWithIds.put(R.id.webview, 10);
    sViewsWithIds.put(R.id.timeline_advert_container, 11);
    sViewsWithIds.put(R.id.paywall_banner_container, 12);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  public FragmentTimelineBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 13 is the array length, slots 0 to 12, one past the highest slot in sViewsWithIds.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }
  private FragmentTimelineBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Arguments follow the parent's parameter order, not slot order: e.g. slot 1 becomes
    // timelineLayoutContainer and slot 12 paywallBannerContainer. The 0 means no observable fields
    // are tracked.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[2]
        , (android.widget.FrameLayout) bindings[12]
        , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[9]
        , (android.widget.FrameLayout) bindings[11]
        , (android.view.View) bindings[3]
        , (android.widget.FrameLayout) bindings[1]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
        , (androidx.constraintlayout.widget.Barrier) bindings[8]
        , (android.widget.FrameLayout) bindings[7]
        , (android.widget.FrameLayout) bindings[5]
        , (android.view.View) bindings[4]
        , (com.altero.pugpigbolt.ui.webview.BoltWebView) bindings[10]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the tags that identified these two views during mapping.
    this.mboundView0.setTag(null);
    this.timelineLayoutContainer.setTag(null);
    // Stores this binding on the root, so a later bind(view) on the same root can find it.
    setRootTag(root);
    // Marks everything dirty and schedules the first executeBindings.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only flag and means rebind everything; it replaces the all-ones start value.
        mDirtyFlags = 0x1L;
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
    // Nothing is stored; any variable id is reported as accepted.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so no change triggers a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // With no expressions, execution only clears the pending flag.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
