/*
 * Gives typed access to the eleven views of fragment_webview, among them a swipe-to-refresh
 * container, toolbar parts, a BoltWebView and a ProgressBar. It also holds a bindable BoltTheme
 * variable. Static inflate and bind overloads route to ViewDataBinding with the fragment_webview
 * layout id. Concrete subclasses pass the views to the protected constructor and implement
 * setTheme. getTheme returns the last stored theme, or null if none has been stored.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

public abstract class FragmentWebviewBinding extends ViewDataBinding {
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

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
  public final FrameLayout webContentContainer;

  @NonNull
  public final ConstraintLayout webViewFragmentLayout;

  @NonNull
  public final BoltWebView webview;

  @NonNull
  public final View webviewError;

  @NonNull
  public final ProgressBar webviewprogress;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are assigned in parameter order; a subclass must pass them in this order or fields will
   * hold the wrong views.
   */
  protected FragmentWebviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SwipeRefreshLayout swipeRefresh, MaterialToolbar toolbar, Barrier toolbarBarrier,
      FrameLayout toolbarCustomView, FrameLayout toolbarFrame, View toolbarStatusShim,
      FrameLayout webContentContainer, ConstraintLayout webViewFragmentLayout, BoltWebView webview,
      View webviewError, ProgressBar webviewprogress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.toolbarBarrier = toolbarBarrier;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
    this.toolbarStatusShim = toolbarStatusShim;
    this.webContentContainer = webContentContainer;
    this.webViewFragmentLayout = webViewFragmentLayout;
    this.webview = webview;
    this.webviewError = webviewError;
    this.webviewprogress = webviewprogress;
  }

  /**
   * Implementations decide how a new theme reaches the views; the abstract declaration only fixes
   * the signature.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the process-wide default component, which is null unless one has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated tree is added to root; with false, root only supplies
    // layout params.
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, R.layout.fragment_webview, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // The overloads taking a component are marked deprecated; this one delegates to one of them
    // with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false: the caller must attach the returned root view to a
    // container.
    return ViewDataBinding.<FragmentWebviewBinding>inflateInternal(inflater, R.layout.fragment_webview, null, false, component);
  }

  public static FragmentWebviewBinding bind(@NonNull View view) {
    // The view must be the root of a tree inflated from fragment_webview.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWebviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on bind resolving a binding for the fragment_webview layout id.
    return (FragmentWebviewBinding)bind(component, view, R.layout.fragment_webview);
  }
}
