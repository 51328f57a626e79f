/*
 * Declares the mini audio player layout's fifteen view references and its bindable theme variable,
 * and offers static factories that inflate or bind the layout. Every inflate overload ends in
 * inflateInternal with the fragment_mini_audio_player layout id. The overloads without a component
 * pass DataBindingUtil's default component. bind attaches to a view that was already inflated from
 * that layout. A subclass supplies the views through the protected constructor and implements
 * setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.altero.pugpigaudio.ui.views.AudioImageButton;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;

/**
 * Fields are public and final, so callers reach the views directly and they never change after
 * construction.
 */
public abstract class FragmentMiniAudioPlayerBinding extends ViewDataBinding {

    // views
    @NonNull
    public final ProgressBar buffering;
    @NonNull
    public final ImageButton dismiss;
    @NonNull
    public final View dismissPadding;
    @NonNull
    public final View dismissShield;
    @NonNull
    public final ImageView image;
    @NonNull
    public final MaterialCardView imageHolder;
    @NonNull
    public final ConstraintLayout miniPlayer;
    @NonNull
    public final AudioPlayPauseButton playPause;
    @NonNull
    public final FrameLayout playPauseContainer;
    @NonNull
    public final View pocket;
    /**
     * The track progress bar, separate from buffering, which shows loading.
     */
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final FrameLayout progressFrame;
    /**
     * The layout's top MotionLayout; the subclass fills it from slot 0.
     */
    @NonNull
    public final MotionLayout root;
    @NonNull
    public final AudioImageButton skipBehind;
    @NonNull
    public final TextView title;
    // variables
    @Bindable
    protected com.altero.pugpigbolt.domain.BoltTheme mTheme;

    /**
     * Several parameters share a type (two ProgressBars, three Views, two FrameLayouts), so a
     * swapped argument would still compile but wire the wrong view. The subclass must follow this
     * exact order.
     */
    protected FragmentMiniAudioPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ProgressBar buffering
        , ImageButton dismiss
        , View dismissPadding
        , View dismissShield
        , ImageView image
        , MaterialCardView imageHolder
        , ConstraintLayout miniPlayer
        , AudioPlayPauseButton playPause
        , FrameLayout playPauseContainer
        , View pocket
        , ProgressBar progress
        , FrameLayout progressFrame
        , MotionLayout root
        , AudioImageButton skipBehind
        , TextView title
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buffering = buffering;
        this.dismiss = dismiss;
        this.dismissPadding = dismissPadding;
        this.dismissShield = dismissShield;
        this.image = image;
        this.imageHolder = imageHolder;
        this.miniPlayer = miniPlayer;
        this.playPause = playPause;
        this.playPauseContainer = playPauseContainer;
        this.pocket = pocket;
        this.progress = progress;
        this.progressFrame = progressFrame;
        this.root = root;
        this.skipBehind = skipBehind;
        this.title = title;
    }
    /**
     * Implementations store the theme and schedule a rebind; null is allowed.
     */
    public abstract void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme);
    /**
     * Returns the stored theme, which may be null.
     */
    @Nullable
    public com.altero.pugpigbolt.domain.BoltTheme getTheme() {
        return mTheme;
    }

    /**
     * Inflates with an optional parent. The parent supplies layout params, and attachToRoot
     * decides whether the view is also added to it.
     */
    @NonNull
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Kept for callers passing a custom component, typed as Object.
     */
    @NonNull
    @Deprecated
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, com.altero.pugpigbolt.R.layout.fragment_mini_audio_player, root, attachToRoot, component);
    }
    /**
     * Inflates with no parent and no attachment, so root layout params are not resolved against
     * any container.
     */
    @NonNull
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentMiniAudioPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentMiniAudioPlayerBinding>inflateInternal(inflater, com.altero.pugpigbolt.R.layout.fragment_mini_audio_player, null, false, component);
    }
    /**
     * Wraps an existing view inflated from fragment_mini_audio_player, using the default
     * component.
     */
    public static FragmentMiniAudioPlayerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentMiniAudioPlayerBinding bind(@NonNull View view, @Nullable Object component) {
        // Delegates to ViewDataBinding's bind with this layout id, then casts the result to this
        // type.
        return (FragmentMiniAudioPlayerBinding)bind(component, view, com.altero.pugpigbolt.R.layout.fragment_mini_audio_player);
    }
}
