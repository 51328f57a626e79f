/*
 * Declares the onboarding layout's fourteen view references and static factories that inflate or
 * bind the fragment_onboarding layout. The inflate overloads funnel into inflateInternal with that
 * layout id. Variants without a component use DataBindingUtil's default component. bind wraps a
 * view already inflated from the layout. No bindable variables are declared, so the class exposes
 * only views, filled once through the protected constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

/**
 * All view fields are public and final, so callers reach views directly and the references never
 * change after construction.
 */
public abstract class FragmentOnboardingBinding extends ViewDataBinding {

    // views
    @NonNull
    public final LinearLayout buttonContainer;
    /**
     * One of three MaterialButtons in the layout, alongside the next and skip buttons.
     */
    @NonNull
    public final MaterialButton onboardingActionbutton;
    @NonNull
    public final ImageView onboardingBackgroundImage;
    @NonNull
    public final TextView onboardingBody;
    @NonNull
    public final Space onboardingButtonspacer;
    /**
     * Held as a ConstraintLayout, separate from the scroll view and the scrollable section inside
     * it.
     */
    @NonNull
    public final ConstraintLayout onboardingContainer;
    @NonNull
    public final ImageView onboardingImage;
    @NonNull
    public final MaterialButton onboardingNextbutton;
    @NonNull
    public final ScrollView onboardingScrollView;
    @NonNull
    public final LinearLayout onboardingScrollableSection;
    @NonNull
    public final MaterialButton onboardingSkipbutton;
    @NonNull
    public final TextView onboardingTitle;
    @NonNull
    public final LinearLayout optionContainer;
    @NonNull
    public final TabLayout tabDotsPadding;

    /**
     * Parameters follow the field names' alphabetical order. Several share a type (three
     * MaterialButtons, three LinearLayouts, two ImageViews, two TextViews), so a swapped argument
     * compiles but binds the wrong view. Callers must keep this order.
     */
    protected FragmentOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout buttonContainer
        , MaterialButton onboardingActionbutton
        , ImageView onboardingBackgroundImage
        , TextView onboardingBody
        , Space onboardingButtonspacer
        , ConstraintLayout onboardingContainer
        , ImageView onboardingImage
        , MaterialButton onboardingNextbutton
        , ScrollView onboardingScrollView
        , LinearLayout onboardingScrollableSection
        , MaterialButton onboardingSkipbutton
        , TextView onboardingTitle
        , LinearLayout optionContainer
        , TabLayout tabDotsPadding
    ) {
        // Passes the root and local field count to ViewDataBinding before the views are stored.
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonContainer = buttonContainer;
        this.onboardingActionbutton = onboardingActionbutton;
        this.onboardingBackgroundImage = onboardingBackgroundImage;
        this.onboardingBody = onboardingBody;
        this.onboardingButtonspacer = onboardingButtonspacer;
        this.onboardingContainer = onboardingContainer;
        this.onboardingImage = onboardingImage;
        this.onboardingNextbutton = onboardingNextbutton;
        this.onboardingScrollView = onboardingScrollView;
        this.onboardingScrollableSection = onboardingScrollableSection;
        this.onboardingSkipbutton = onboardingSkipbutton;
        this.onboardingTitle = onboardingTitle;
        this.optionContainer = optionContainer;
        this.tabDotsPadding = tabDotsPadding;
    }

    /**
     * Inflates with an optional parent. The parent supplies layout params, and attachToRoot
     * decides whether the view is also added to it.
     */
    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Deprecated overload for callers passing their own component, typed as Object.
     */
    @NonNull
    @Deprecated
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, com.altero.pugpigbolt.R.layout.fragment_onboarding, root, attachToRoot, component);
    }
    /**
     * Inflates with no parent and no attachment, so root layout params are not resolved against a
     * container.
     */
    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, com.altero.pugpigbolt.R.layout.fragment_onboarding, null, false, component);
    }
    /**
     * Wraps an existing view inflated from fragment_onboarding, using the default component.
     */
    public static FragmentOnboardingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentOnboardingBinding bind(@NonNull View view, @Nullable Object component) {
        // Delegates to ViewDataBinding's bind with this layout id and casts the result to this
        // type.
        return (FragmentOnboardingBinding)bind(component, view, com.altero.pugpigbolt.R.layout.fragment_onboarding);
    }
}
