/*
 * Holds typed references to the twelve views of the fragment_timeline layout and offers static
 * helpers that either inflate that layout or attach to a view tree already inflated from it. Every
 * inflate and bind overload ends in ViewDataBinding's inflateInternal or bind with the
 * fragment_timeline layout id. A concrete subclass fills the final fields through the protected
 * constructor. No bindable variable is declared, so the binding only gives view access.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public abstract class FragmentTimelineBinding extends ViewDataBinding {
  @NonNull
  public final View loadingMask;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final FrameLayout timelineAdvertContainer;

  @NonNull
  public final View timelineError;

  @NonNull
  public final FrameLayout timelineLayoutContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final Barrier toolbarBarrier;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @NonNull
  public final View toolbarStatusShim;

  @NonNull
  public final BoltWebView webview;

  /**
   * The views are stored in parameter order, so a subclass must pass them in exactly this order or
   * a field will hold the wrong view; _localFieldCount goes straight to ViewDataBinding.
   */
  protected FragmentTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View loadingMask, FrameLayout paywallBannerContainer, SwipeRefreshLayout swipeRefresh,
      FrameLayout timelineAdvertContainer, View timelineError, FrameLayout timelineLayoutContainer,
      MaterialToolbar toolbar, Barrier toolbarBarrier, FrameLayout toolbarCustomView,
      FrameLayout toolbarFrame, View toolbarStatusShim, BoltWebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingMask = loadingMask;
    this.paywallBannerContainer = paywallBannerContainer;
    this.swipeRefresh = swipeRefresh;
    this.timelineAdvertContainer = timelineAdvertContainer;
    this.timelineError = timelineError;
    this.timelineLayoutContainer = timelineLayoutContainer;
    this.toolbar = toolbar;
    this.toolbarBarrier = toolbarBarrier;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
    this.toolbarStatusShim = toolbarStatusShim;
    this.webview = webview;
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the process-wide default DataBindingComponent from DataBindingUtil, which is null
    // unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root; with false, root only supplies
    // layout params.
    return ViewDataBinding.<FragmentTimelineBinding>inflateInternal(inflater, R.layout.fragment_timeline, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add the returned root
    // view to a container itself.
    return ViewDataBinding.<FragmentTimelineBinding>inflateInternal(inflater, R.layout.fragment_timeline, null, false, component);
  }

  /**
   * The view must be the root of a tree inflated from fragment_timeline.
   */
  public static FragmentTimelineBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTimelineBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on ViewDataBinding.bind resolving a binding for the fragment_timeline layout
    // id.
    return (FragmentTimelineBinding)bind(component, view, R.layout.fragment_timeline);
  }
}
