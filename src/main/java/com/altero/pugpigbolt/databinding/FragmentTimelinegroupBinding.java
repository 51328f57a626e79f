/*
 * Gives typed access to the eleven views of fragment_timelinegroup and carries one bindable
 * variable, a BoltTheme that the subclass uses for the group background. Static inflate and bind
 * overloads all route to ViewDataBinding with the fragment_timelinegroup layout id. The subclass
 * passes the views to the protected constructor and implements setTheme, which stores the theme
 * and schedules a rebind. getTheme returns whatever setTheme last stored, or null before any call.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
  @NonNull
  public final View loadingMask;

  @NonNull
  public final TabLayout sectionTabbar;

  @NonNull
  public final TabLayout tabbar;

  @NonNull
  public final FrameLayout timelineContainer;

  @NonNull
  public final LinearLayout timelineGroup;

  @NonNull
  public final View timelinegroupError;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @NonNull
  public final View toolbarStatusShim;

  @NonNull
  public final ViewPager2 viewpager;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are stored in parameter order; the subclass passes the layout root, slot 0, as
   * timelineGroup.
   */
  protected FragmentTimelinegroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View loadingMask, TabLayout sectionTabbar, TabLayout tabbar, FrameLayout timelineContainer,
      LinearLayout timelineGroup, View timelinegroupError, MaterialToolbar toolbar,
      FrameLayout toolbarCustomView, FrameLayout toolbarFrame, View toolbarStatusShim,
      ViewPager2 viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingMask = loadingMask;
    this.sectionTabbar = sectionTabbar;
    this.tabbar = tabbar;
    this.timelineContainer = timelineContainer;
    this.timelineGroup = timelineGroup;
    this.timelinegroupError = timelinegroupError;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
    this.toolbarStatusShim = toolbarStatusShim;
    this.viewpager = viewpager;
  }

  /**
   * The shown implementation stores the value, raises a dirty bit and requests a rebind; null is
   * accepted.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the process-wide default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the tree joins root; with false, root only supplies layout params.
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater) {
    // The component overloads are marked deprecated; this one calls one of them with the default
    // component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attaching, so the caller must add the returned root to a container.
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, null, false, component);
  }

  public static FragmentTimelinegroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTimelinegroupBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects a view tree inflated from fragment_timelinegroup; the cast relies on bind resolving
    // that layout id.
    return (FragmentTimelinegroupBinding)bind(component, view, R.layout.fragment_timelinegroup);
  }
}
