/*
 * Holds references to the four views of the fragment_edit_timelines layout and a bindable
 * BoltTheme, and provides static inflate and bind factories that end in
 * ViewDataBinding.inflateInternal or the base bind using R.layout.fragment_edit_timelines.
 * Overloads without a component use DataBindingUtil.getDefaultComponent(), and the concrete
 * subclass fills the fields and implements setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentEditTimelinesBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout editTimelines;

  @NonNull
  public final NestedScrollView editTimelinesScrollArea;

  @NonNull
  public final LinearLayout scrollContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Written by the subclass's setTheme and returned by getTheme; null is allowed.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Stores each view argument unchanged in its final field; the subclass passes 0 local fields.
   */
  protected FragmentEditTimelinesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout editTimelines, NestedScrollView editTimelinesScrollArea,
      LinearLayout scrollContainer, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.editTimelines = editTimelines;
    this.editTimelinesScrollArea = editTimelinesScrollArea;
    this.scrollContainer = scrollContainer;
    this.toolbar = toolbar;
  }

  /**
   * The implementation marks the theme dirty and requests a rebind rather than recolouring at
   * once.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; with false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentEditTimelinesBinding>inflateInternal(inflater, R.layout.fragment_edit_timelines, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates detached from any parent, passing null and false for root and attachToRoot.
   */
  @NonNull
  @Deprecated
  public static FragmentEditTimelinesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentEditTimelinesBinding>inflateInternal(inflater, R.layout.fragment_edit_timelines, null, false, component);
  }

  /**
   * Expects a view inflated from fragment_edit_timelines, because the base result is cast to this
   * type.
   */
  @NonNull
  public static FragmentEditTimelinesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentEditTimelinesBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentEditTimelinesBinding)bind(component, view, R.layout.fragment_edit_timelines);
  }
}
