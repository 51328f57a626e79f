/*
 * Shows a full-screen dialog for one story and hosts a paywall child fragment inside it.
 * onCreateView reads the navigation arguments into a Story and registers an auth-change listener
 * that calls close once the story is no longer locked. onViewCreated calls showPaywall, which adds
 * the child after a delay so it slides in from the bottom. close slides the child out and then
 * pops the navigation back stack. The dismissed flag makes sure that pop happens only once.
 * onDestroyView removes the listener and clears the story, so a delayed add that runs later does
 * nothing.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.BaseDialogFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

public class PaywallDialogFragment extends BaseDialogFragment
{
    /**
     * Tag used to find the hosted paywall child again, including the one the child fragment
     * manager restores after the dialog is recreated.
     */
    private static final String PAYWALL_FRAGMENT_TAG = "com.altero.pugpigbolt.ui.fragment.PaywallDialogFragment.PAYWALL_FRAGMENT_TAG";

    /**
     * Set by dismissPaywall and reset in onCreateView, so each created view pops the back stack at
     * most once.
     */
    private boolean dismissed;
    private boolean hasTrackedDisplay;

    PaywallDialogFragmentArgs args = null;
    private Story story = null;

    /**
     * Does nothing unless the activity is a TabContainerActivity. The story is passed as its
     * toString() text under storyJson, and onCreateView rebuilds it with new Story(json).
     */
    public static void start(Activity activity, Story story, String tabGroup, String filterGroup)
    {
        if (activity instanceof TabContainerActivity)
            ((TabContainerActivity)activity).navigate(NavGraphDirections.actionGlobalPaywallDialog(story.toString()).setTabGroup(tabGroup).setFilterGroup(filterGroup));
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, before the dialog and its window are created.
        setStyle(STYLE_NORMAL, R.style.DialogTheme_PaywallScreen);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_paywall_dialog, container, false);

        //Collect nav args;
        Bundle navData = null;
        // navData is the fragment's own arguments Bundle, not a copy, so the putAll below writes
        // the saved-state keys into it and replaces same-named arguments.
        if (getArguments() != null)
            navData = getArguments();
        else
            navData = new Bundle();

        if (savedInstanceState != null)
            navData.putAll(savedInstanceState);

        // fromBundle throws IllegalArgumentException when storyJson is missing or null.
        args = PaywallDialogFragmentArgs.fromBundle(navData);
        story = new Story(args.getStoryJson());

        hasTrackedDisplay = false;
        dismissed = false;

        // The listener is keyed by this.hashCode(), and onDestroyView removes it with the same
        // key. It is registered again on each view creation.
        App.getAuth().addOnAuthChanged(this.hashCode(), new IRunnableWith<String>()
        {
            @Override public void run(String value)
            {
                if (!App.getPaywallManager().isLocked(story))
                    close();
            }
        });

        //Pad the container by the system bar and display cutout insets.
        final View paywallContainer = rootView.findViewById(R.id.paywall_container);
        ViewCompat.setOnApplyWindowInsetsListener(paywallContainer, new OnApplyWindowInsetsListener()
        {
            @NonNull @Override public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, WindowInsetsCompat insets)
            {
                // Merging the system bar and display cutout insets keeps the paywall clear of
                // both. The insets are returned unconsumed, so child views still receive them.
                Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                paywallContainer.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);

                return insets;
            }
        });

        return rootView;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs here because the child is placed into R.id.paywall_container, which only exists
        // once the view is inflated.
        showPaywall();
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();

        App.getAuth().removeOnAuthChanged(this.hashCode());

        // A cleared story makes a still-pending delayed add in showPaywall return early.
        args = null;
        story = null;
    }

    private void showPaywall()
    {
        // When the child already exists (for example after recreation), it is shown again instead
        // of a second one being added.
        Fragment paywall = getChildFragmentManager().findFragmentByTag(PAYWALL_FRAGMENT_TAG);
        if (paywall == null)
        {
            //Delay adding the paywall by the navigation animation time.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override public void run()
                {
                    // Here story is null only if onDestroyView ran before the delay ran out.
                    if (story == null) return;

                    Fragment paywall = App.getPaywallManager().getFragment(story);
                    paywall.setEnterTransition(new Slide(Gravity.BOTTOM));

                    // replace rather than add leaves exactly one fragment in the container.
                    getChildFragmentManager().beginTransaction().replace(R.id.paywall_container, paywall, PAYWALL_FRAGMENT_TAG).commit();
                }
            }, getResources().getInteger(R.integer.config_navAnimTime));
        }
        else
        {
            getChildFragmentManager().beginTransaction().show(paywall).commit();
        }

        // Tracking runs straight away, not after the delay, and only once per created view because
        // onCreateView resets the flag.
        if (!hasTrackedDisplay && args != null)
        {
            App.getAnalytics().trackPaywallDisplayed(story, args.getTabGroup(), args.getFilterGroup());
            hasTrackedDisplay = true;
        }
    }

    public void close()
    {
        // If the child exists, it gets a bottom slide exit and is removed, and the back stack is
        // popped when that transition ends or is cancelled. If the child was never added, for
        // example when auth changes before the delay ran out, the pop happens at once.
        Fragment paywall = getChildFragmentManager().findFragmentByTag(PAYWALL_FRAGMENT_TAG);
        if (paywall != null)
        {
            Slide slide = new Slide(Gravity.BOTTOM);
            slide.addListener(new Transition.TransitionListener()
            {
                @Override public void onTransitionStart(@NonNull Transition transition) {}
                @Override public void onTransitionPause(@NonNull Transition transition) {}
                @Override public void onTransitionCancel(@NonNull Transition transition) { dismissPaywall(); }
                @Override public void onTransitionResume(@NonNull Transition transition) {}
                @Override public void onTransitionEnd(@NonNull Transition transition) { dismissPaywall(); }
            });
            paywall.setExitTransition(slide);

            getChildFragmentManager().beginTransaction().remove(paywall).commit();
        }
        else
        {
            dismissPaywall();
        }
    }

    private void dismissPaywall()
    {
        // onTransitionCancel and onTransitionEnd can both lead here, and the flag keeps
        // popBackStack to a single call.
        if (!dismissed)
        {
            dismissed = true;
            FragmentKt.findNavController(this).popBackStack();
        }
    }
}
