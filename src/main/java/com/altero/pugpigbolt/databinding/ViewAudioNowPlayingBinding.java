/*
 * Declares the now-playing audio header's views as public final fields, along with the theme used
 * to style them. Static factories either inflate view_audio_now_playing or wrap a view already
 * inflated from it, handing the layout id to the base class, which creates the concrete binding.
 * The theme is changed through the abstract setTheme, which a subclass implements to record the
 * change and schedule view updates.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

public abstract class ViewAudioNowPlayingBinding extends ViewDataBinding {
    /**
     * Each field holds the view resolved for it from the inflated layout and is set once in the
     * constructor.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout headerContainer;
    @NonNull
    public final android.widget.TextView heading;
    @NonNull
    public final android.widget.ImageView image;
    @NonNull
    public final com.google.android.material.card.MaterialCardView imageFrame;
    @NonNull
    public final android.widget.Space imageSpace;
    @NonNull
    public final android.widget.TextView playingNothingMessage;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout playingNow;
    @NonNull
    public final android.widget.TextView subtitle;
    @NonNull
    public final android.widget.LinearLayout subtitleContainer;
    @NonNull
    public final android.widget.Space subtitleSpace;
    @NonNull
    public final android.widget.TextView title;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout titleContainer;
    @NonNull
    public final com.google.android.material.button.MaterialButton url;
    @NonNull
    public final android.widget.FrameLayout urlContainer;
    @Bindable
    protected com.altero.pugpigbolt.domain.BoltTheme mTheme;

    /**
     * The views arrive already resolved and cast. _localFieldCount is the number of observable
     * fields the base class must track.
     */
    protected ViewAudioNowPlayingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout headerContainer
        , android.widget.TextView heading
        , android.widget.ImageView image
        , com.google.android.material.card.MaterialCardView imageFrame
        , android.widget.Space imageSpace
        , android.widget.TextView playingNothingMessage
        , androidx.constraintlayout.widget.ConstraintLayout playingNow
        , android.widget.TextView subtitle
        , android.widget.LinearLayout subtitleContainer
        , android.widget.Space subtitleSpace
        , android.widget.TextView title
        , androidx.constraintlayout.widget.ConstraintLayout titleContainer
        , com.google.android.material.button.MaterialButton url
        , android.widget.FrameLayout urlContainer
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerContainer = headerContainer;
        this.heading = heading;
        this.image = image;
        this.imageFrame = imageFrame;
        this.imageSpace = imageSpace;
        this.playingNothingMessage = playingNothingMessage;
        this.playingNow = playingNow;
        this.subtitle = subtitle;
        this.subtitleContainer = subtitleContainer;
        this.subtitleSpace = subtitleSpace;
        this.title = title;
        this.titleContainer = titleContainer;
        this.url = url;
        this.urlContainer = urlContainer;
    }

    public abstract void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme);

    @Nullable
    public com.altero.pugpigbolt.domain.BoltTheme getTheme() {
        return mTheme;
    }

    /**
     * Uses the default DataBindingComponent. With attachToRoot true the new view is added to root;
     * otherwise root only supplies layout parameters.
     */
    @NonNull
    public static ViewAudioNowPlayingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioNowPlayingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.view_audio_now_playing and returns the binding created
        // for it, typed through the type argument.
        return androidx.databinding.ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, root, attachToRoot, component);
    }
    /**
     * Inflates with no parent, so the view is not attached and no parent layout parameters are
     * applied to its root.
     */
    @NonNull
    public static ViewAudioNowPlayingBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioNowPlayingBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ViewAudioNowPlayingBinding>inflateInternal(inflater, R.layout.view_audio_now_playing, null, false, component);
    }
    /**
     * Wraps a view already inflated from this layout instead of inflating a new one.
     */
    @NonNull
    public static ViewAudioNowPlayingBinding bind(@NonNull android.view.View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ViewAudioNowPlayingBinding bind(@NonNull android.view.View view, @Nullable Object component) {
        // The base class binds the view against R.layout.view_audio_now_playing, and the cast
        // assumes the result is of this type.
        return (ViewAudioNowPlayingBinding)bind(component, view, R.layout.view_audio_now_playing);
    }
}
