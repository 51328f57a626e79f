/*
 * Follows the first-run flow. The help pages run in a dialog with a child pager, and the analytics
 * consent screen follows once they close. The page helper picks the help page by its title and
 * resumed state, because the pager keeps its neighbouring pages created and their views exist too.
 * One test makes a consent choice, relaunches, and checks that the choice stayed and neither
 * screen returns. The other steps back with the Back key and then leaves the tour with Skip.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.DataTests.relaunch;
import static com.altero.pugpigbolt.ReadingTesting.await;
import static com.altero.pugpigbolt.ReadingTesting.find;
import static com.altero.pugpigbolt.ui.fragment.SettingsTesting.tabs;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class OnboardingTest {
    /** The help screen the pager shows (the current page is the resumed one). */
    private static OnboardingFragment page(TabContainerActivity tabs, String title) {
        // await keeps polling until the lambda returns non-null, so this also waits for the dialog
        // and the pager to appear.
        return await(() -> {
            OnboardingGroupFragment group = find(tabs.getSupportFragmentManager(), OnboardingGroupFragment.class);
            // Before the group dialog is added there is no fragment; the empty list makes the
            // lambda return null so polling continues.
            for (Fragment page : group == null ? List.<Fragment>of() : group.getChildFragmentManager().getFragments()) {
                // A page only counts when it is resumed, which leaves out the neighbouring pages
                // the pager has created but not shown.
                if (page.isResumed() && title.equals(((TextView) page.getView().findViewById(R.id.onboarding_title)).getText().toString())) {
                    return (OnboardingFragment) page;
                }
            }
            return null;
        });
    }

    /** The first run shows the help screens, then the consent screen; the choice is kept and neither shows again. */
    @Test
    public void firstRunOnboardingThenConsent() throws Exception {
        TabContainerActivity tabs = tabs();
        page(tabs, "Welcome").getView().findViewById(R.id.onboarding_nextbutton).performClick();
        TextView finish = page(tabs, "Read offline").getView().findViewById(R.id.onboarding_nextbutton);
        // On the last help page the next button is relabelled "Get started" and finishes the tour.
        assertEquals("Get started", finish.getText().toString());
        finish.performClick();

        AnalyticsConsentFragment consent = await(() -> find(tabs.getSupportFragmentManager(), AnalyticsConsentFragment.class));
        // The tour dialog is already gone when consent shows, so the two screens never overlap.
        assertNull(find(tabs.getSupportFragmentManager(), OnboardingGroupFragment.class));
        // Analytics starts enabled until the reader makes a choice.
        assertTrue(App.getAnalytics().isEnabled());
        ((CompoundButton) consent.getView().findViewById(R.id.tracking_toggle)).setChecked(false);
        consent.getView().findViewById(R.id.tracking_confirm).performClick();
        // Waits for the consent screen to close before reading the stored choice.
        await(() -> find(tabs.getSupportFragmentManager(), AnalyticsConsentFragment.class) == null);
        assertFalse(App.getAnalytics().isEnabled());

        // Restarts the app so the checks below read state that outlived the process.
        relaunch();
        TabContainerActivity again = tabs();
        // Waiting for the timeline shows the launch has finished, so the null checks after it
        // aren't passing only because nothing has loaded yet.
        await(() -> find(again.getSupportFragmentManager(), TimelineFragment.class));
        assertNull(find(again.getSupportFragmentManager(), OnboardingGroupFragment.class));
        assertNull(find(again.getSupportFragmentManager(), AnalyticsConsentFragment.class));
        assertFalse(App.getAnalytics().isEnabled());
    }
    /** Back steps to the previous help screen, and Skip leaves the tour early; the consent screen still follows. */
    @Test
    public void backStepsBackAndSkipLeaves() {
        TabContainerActivity tabs = tabs();
        page(tabs, "Welcome").getView().findViewById(R.id.onboarding_nextbutton).performClick();
        page(tabs, "Read offline");
        // Key events go to the dialog's own window, since the dialog and not the activity handles
        // Back while it shows.
        Dialog dialog = find(tabs.getSupportFragmentManager(), OnboardingGroupFragment.class).requireDialog();
        // A down followed by an up makes one complete Back press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back has returned to the first page, and Skip is pressed from there.
        page(tabs, "Welcome").getView().findViewById(R.id.onboarding_skipbutton).performClick();
        await(() -> find(tabs.getSupportFragmentManager(), AnalyticsConsentFragment.class));
        assertNull(find(tabs.getSupportFragmentManager(), OnboardingGroupFragment.class));
    }
}
