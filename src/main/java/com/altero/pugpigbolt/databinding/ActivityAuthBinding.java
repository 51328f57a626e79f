/*
 * Abstract binding for the sign-in screen that gives the code holding it direct references to the
 * screen's eleven views. Like the other screens it holds a bindable theme, but the layout applies
 * nothing from it. Any styling must be done by whoever reads these fields.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.domain.BoltTheme;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for the activity_auth layout: the sign-in and voucher screens; the activities theme every view themselves.
 */
public abstract class ActivityAuthBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton authCancel;

  @NonNull
  public final LinearLayout authFields;

  @NonNull
  public final MaterialButton authForgotten;

  @NonNull
  public final TextView authHelpheading;

  @NonNull
  public final ImageView authLogo;

  @NonNull
  public final TextView authMessage;

  @NonNull
  public final MaterialButton authNeedhelp;

  @NonNull
  public final ProgressBar authProgress;

  @NonNull
  public final MaterialButton authSubmit;

  @NonNull
  public final TextView authSubtitle;

  @NonNull
  public final TextView authTitle;

  /**
   * Only stored. The concrete setTheme neither marks the binding dirty nor notifies observers, so
   * changing the theme never restyles a view.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Parameters arrive in alphabetical field order, and the subclass maps each one from its own
   * layout slot.
   */
  protected ActivityAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton authCancel, LinearLayout authFields, MaterialButton authForgotten,
      TextView authHelpheading, ImageView authLogo, TextView authMessage,
      MaterialButton authNeedhelp, ProgressBar authProgress, MaterialButton authSubmit,
      TextView authSubtitle, TextView authTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authCancel = authCancel;
    this.authFields = authFields;
    this.authForgotten = authForgotten;
    this.authHelpheading = authHelpheading;
    this.authLogo = authLogo;
    this.authMessage = authMessage;
    this.authNeedhelp = authNeedhelp;
    this.authProgress = authProgress;
    this.authSubmit = authSubmit;
    this.authSubtitle = authSubtitle;
    this.authTitle = authTitle;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  /**
   * Returns the last theme given, or null if none has been set.
   */
  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }
}
