/*
 * Holds final, non-null references to the subscribe screen's text views, buttons, toggle group and
 * containers, all set once by the subclass constructor, plus a bound BoltTheme kept in mTheme. The
 * subclass's setTheme writes the theme and schedules restyling. getTheme only reads the field, so
 * it returns null until a theme has been set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Binding for the activity_subscribe layout: the subscribe screen, themed from the subscribe_* theme values.
 */
public abstract class ActivitySubscribeBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton subscribeCancelbutton;

  @NonNull
  public final LinearLayout subscribeFeature;

  @NonNull
  public final TextView subscribeNotes;

  @NonNull
  public final TextView subscribeRetryTitle;

  @NonNull
  public final TextView subscribeSubtitle;

  @NonNull
  public final TextView subscribeTitle;

  @NonNull
  public final MaterialButtonToggleGroup subscribeToggle;

  @NonNull
  public final TextView subscribedAlready;

  @NonNull
  public final MaterialButton subscriptionFetchRetry;

  @NonNull
  public final LinearLayout subscriptionOptions;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Parameters follow the fields sorted by name, not their place in the layout. A subclass must
   * pass each cast view in exactly this position; swapping two TextViews would still compile but
   * would restyle the wrong text.
   */
  protected ActivitySubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton subscribeCancelbutton, LinearLayout subscribeFeature, TextView subscribeNotes,
      TextView subscribeRetryTitle, TextView subscribeSubtitle, TextView subscribeTitle,
      MaterialButtonToggleGroup subscribeToggle, TextView subscribedAlready,
      MaterialButton subscriptionFetchRetry, LinearLayout subscriptionOptions) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeCancelbutton = subscribeCancelbutton;
    this.subscribeFeature = subscribeFeature;
    this.subscribeNotes = subscribeNotes;
    this.subscribeRetryTitle = subscribeRetryTitle;
    this.subscribeSubtitle = subscribeSubtitle;
    this.subscribeTitle = subscribeTitle;
    this.subscribeToggle = subscribeToggle;
    this.subscribedAlready = subscribedAlready;
    this.subscriptionFetchRetry = subscriptionFetchRetry;
    this.subscriptionOptions = subscriptionOptions;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
