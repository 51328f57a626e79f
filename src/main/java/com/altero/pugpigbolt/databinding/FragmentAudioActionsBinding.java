/*
 * Data binding for the fragment_audio_actions layout. It holds references to the header views
 * (icon, title, subtitle, duration) and to the action buttons, along with a bindable theme that a
 * subclass applies through setTheme. Callers get an instance from one of the static inflate
 * overloads, or from bind when the view already exists. Both paths go through ViewDataBinding
 * using the same layout resource, so the view tree must come from that layout.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentAudioActionsBinding extends ViewDataBinding {
  @NonNull
  public final View HorizontalLine;

  @NonNull
  public final MaterialButton addToQueue;

  @NonNull
  public final LinearLayout audioActions;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final MaterialButton goToParent;

  @NonNull
  public final MaterialButton goToQueue;

  @NonNull
  public final ConstraintLayout headerContainer;

  @NonNull
  public final TextView headerDuration;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final MaterialCardView headerIconFrame;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final MaterialButton playNext;

  @NonNull
  public final MaterialButton playNow;

  @NonNull
  public final MaterialButton share;

  /**
   * Theme last passed to the subclass's setTheme. getTheme returns null until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Receives views already located in the layout and stores each in its field. _localFieldCount
   * passes on to ViewDataBinding unchanged.
   */
  protected FragmentAudioActionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View HorizontalLine, MaterialButton addToQueue, LinearLayout audioActions,
      LinearLayout buttonLayout, MaterialButton goToParent, MaterialButton goToQueue,
      ConstraintLayout headerContainer, TextView headerDuration, ImageView headerIcon,
      MaterialCardView headerIconFrame, TextView headerSubtitle, TextView headerTitle,
      MaterialButton playNext, MaterialButton playNow, MaterialButton share) {
    super(_bindingComponent, _root, _localFieldCount);
    this.HorizontalLine = HorizontalLine;
    this.addToQueue = addToQueue;
    this.audioActions = audioActions;
    this.buttonLayout = buttonLayout;
    this.goToParent = goToParent;
    this.goToQueue = goToQueue;
    this.headerContainer = headerContainer;
    this.headerDuration = headerDuration;
    this.headerIcon = headerIcon;
    this.headerIconFrame = headerIconFrame;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.playNext = playNext;
    this.playNow = playNow;
    this.share = share;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Uses DataBindingUtil's default component. When attachToRoot is false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new view is not attached and gets no layout parameters from
    // a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentAudioActionsBinding>inflateInternal(inflater, R.layout.fragment_audio_actions, null, false, component);
  }

  /**
   * Binds to a view that was already inflated from fragment_audio_actions, using the default
   * component.
   */
  @NonNull
  public static FragmentAudioActionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAudioActionsBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding's bind looks the binding up by this layout's resource id; the result is cast
    // to this type.
    return (FragmentAudioActionsBinding)bind(component, view, R.layout.fragment_audio_actions);
  }
}
