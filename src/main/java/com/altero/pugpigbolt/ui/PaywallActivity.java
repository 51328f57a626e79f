/*
 * Full-screen paywall shown for one story. start serializes the story into the intent as a string,
 * and onCreate rebuilds it. The paywall fragment from the paywall manager is loaded only after the
 * scene enter animation completes. An auth listener closes the screen once the story is no longer
 * locked; closeActivity slides the fragment out before finishing, and finish replaces the default
 * exit with a fade.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;

public class PaywallActivity extends BaseActivity {
    public static final String STORY_JSON = "STORY_JSON";

    /**
     * The story travels as its toString text under STORY_JSON and is rebuilt with the Story string
     * constructor in onCreate.
     */
    public static void start(Activity activity, Story story) {
        var intent = new Intent(activity, PaywallActivity.class);
        intent.putExtra(STORY_JSON, story.toString());
        activity.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());
    }

    private Fragment paywallFragment = null;
    private Story story = null;
    /**
     * Ensures the paywall display is reported once per activity instance, even if the fragment is
     * loaded again.
     */
    private boolean hasTrackedDisplay;

    protected void initPaywallFragment() {
        paywallFragment = App.getPaywallManager().getFragment(story);
        paywallFragment.setEnterTransition(new Slide(Gravity.BOTTOM));
        // Replace rather than add, so the container holds a single paywall fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.paywall_container, paywallFragment).commit();
        if (!hasTrackedDisplay) {
            App.getAnalytics().trackPaywallDisplayed(story, null, null);
            hasTrackedDisplay = true;
        }
    }

    public void closeActivity() {
        // A shown fragment slides out to the bottom first; the activity finishes when that
        // transition ends or is cancelled.
        if (paywallFragment != null) {
            Slide slideOut = new Slide(Gravity.BOTTOM);
            slideOut.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(@NonNull Transition transition) {}

                @Override
                public void onTransitionEnd(@NonNull Transition transition) {finish();}

                @Override
                public void onTransitionCancel(@NonNull Transition transition) {finish();}

                @Override
                public void onTransitionPause(@NonNull Transition transition) {}

                @Override
                public void onTransitionResume(@NonNull Transition transition) {}
            });
            paywallFragment.setExitTransition(slideOut);
            getSupportFragmentManager().beginTransaction().remove(paywallFragment).commit();
            // Clearing the field makes a second call finish straight away instead of starting
            // another slide-out.
            paywallFragment = null;
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Fade out instead of using the default closing transition
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paywall);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String storyJson = extras.getString(STORY_JSON);
            story = new Story(storyJson);
        }

        App.getAuth().addOnAuthChanged(this.hashCode(), s -> {
            // Closes when the changed auth state unlocks this story; while the story is still
            // locked, the paywall stays.
            if (!App.getPaywallManager().isLocked(story)) closeActivity();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same hash-code key as the registration in onCreate.
        App.getAuth().removeOnAuthChanged(this.hashCode());
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // load the fragment only once on completion of the entry animation
        if (paywallFragment == null) {
            initPaywallFragment();
        }
    }
}
