/*
 * Checks how story pages show adverts, using Robolectric. Each test opens the tab activity, opens
 * a story from the timeline and reads the advert container of a carousel page. It checks three
 * things: that the ad text in the slot also appears in the ad debug dialog from settings, that
 * signing in to an account that disables adverts hides the slot, and that a consent provider named
 * in the fetched config holds back the ad provider until the reader answers. Carousel pages are
 * built asynchronously, so every view lookup goes through await. The consent test swaps in
 * ConsentLaunch as the application so its config edit applies from the first start.
 */
package com.altero.pugpigbolt.net.ads;

import static com.altero.pugpigbolt.ReadingTesting.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;
import com.altero.pugpigbolt.ui.fragment.CustomSettingsFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class AdsTest {
    /**
     * Returns the advert container of the carousel page at position; getView() is called on
     * await's result, so the page fragment must exist by the time await returns.
     */
    private static View adSlot(ContentGroupFragment group, int position) {
        return await(() -> page(group, position)).getView().findViewById(R.id.advert_container);
    }

    @Test
    public void aStoryWithAnAdUnitShowsItsAdAndTheDebugButtonListsIt() throws Exception {
        TabContainerActivity tabs = tabs(null);
        ContentGroupFragment group = openStory(tabs, stories(tabs).getString(0));
        View slot = adSlot(group, 0);
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The slot's first child is a TextView whose text begins with the ad unit path on its own
        // line and holds key=value lines such as platform=app; this exact string is looked for
        // again in the debug dialog.
        String ad = ((TextView) ((ViewGroup) slot).getChildAt(0)).getText().toString();
        assertTrue(ad, ad.startsWith("Ad: /news/space\n") && ad.contains("\nplatform=app"));

        ((ViewPager2) group.getView().findViewById(R.id.viewpager)).setCurrentItem(1, false);
        assertEquals(View.GONE, adSlot(group, 1).getVisibility());

        tabs.navigate(NavGraphDirections.actionGlobalCustomSettings());
        // The settings fragment is looked up only after navigate, and its debug button opens a
        // dialog listing the ads requested so far.
        find(tabs, CustomSettingsFragment.class).requireView().findViewById(R.id.ad_debug_mode_button).performClick();
        assertTrue(shownText(ShadowDialog.getLatestDialog()).contains(ad));
    }

    /**
     * Reads the standard message view of the dialog; a dialog without android.R.id.message makes
     * getText fail on null.
     */
    private static String shownText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The reader signs in to an account whose user info has disable_adverts. */
    @Test
    public void disableAdvertsForTheReaderHidesTheSlots() throws Exception {
        // The account is registered before the tabs start, and the first visit is made signed out,
        // so the slot is still visible at first.
        AuthTesting.addReader(Map.of("http://schema.pugpig.com/attribute/disable_adverts", "true"));
        TabContainerActivity tabs = tabs(null);
        ContentGroupFragment group = openStory(tabs, stories(tabs).getString(0));
        assertEquals(View.VISIBLE, adSlot(group, 0).getVisibility());

        // Signing in with the registered credentials loads the user info that carries
        // disable_adverts.
        App.getAuth().login(new HashMap<>(Map.of("email", AuthTesting.EMAIL, "password", AuthTesting.PASSWORD)));
        // adSlot is re-run on every poll, so a rebuilt page is looked up afresh rather than the
        // view read before sign-in.
        await(() -> adSlot(group, 0).getVisibility() == View.GONE); // the page may be built again for the sign-in
        tabs.getOnBackPressedDispatcher().onBackPressed();
        ContentGroupFragment again = openStory(tabs, stories(tabs).getString(0));
        // A new group fragment proves the hidden slot comes from a fresh build and not from the
        // view that was already hidden.
        assertNotSame(group, again);
        assertEquals(View.GONE, adSlot(again, 0).getVisibility());
    }

    /** A config naming the consent stand-in, in place of the shipped analytics consent screen. */
    @Test
    @Config(application = ConsentLaunch.class)
    public void theFirstStartAsksAdsWaitAndTheChoiceReachesPagesAndAnalyticsUntilReset() throws Exception {
        TabContainerActivity tabs = tabs(null);
        PugpigBridgeService page = AuthTesting.bridge(tabs);
        // getConsentStatus returns a JSON-encoded string, hence the inner quotes; required means
        // no answer has been given yet.
        assertEquals("\"required\"", page.getConsentStatus());
        assertNull(App.getAdProvider());

        // The latest dialog is the consent question shown on first start; the negative button
        // declines consent.
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted in reply to the answer, after which the ad
        // provider exists.
        ShadowLooper.idleMainLooper();
        assertNotNull(App.getAdProvider());
        // getConsentData returns a JSON string literal whose content is itself JSON: JSONTokener
        // unwraps the string, then JSONObject parses its content.
        JSONObject data = new JSONObject((String) new JSONTokener(page.getConsentData("\"{}\"")).nextValue());
        assertEquals("obtained", data.getString("status"));
        assertFalse(data.getBoolean("ad_personalization"));
        // Declining sets all four Firebase consent types to DENIED; the log is polled because the
        // update can land after the click returns.
        await(() -> App.getLog().getAsString().contains("Firebase consent updated: analyticsStorage:DENIED adStorage:DENIED adUserData:DENIED adPersonalization:DENIED"));

        tabs.navigate(NavGraphDirections.actionGlobalCustomSettings());
        // Reset returns the status to required and shows a new consent dialog, distinct from the
        // one already answered.
        find(tabs, CustomSettingsFragment.class).requireView().findViewById(R.id.consent_reset_button).performClick();
        assertEquals("\"required\"", page.getConsentStatus());
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    public static class ConsentLaunch extends AuthTesting.FetchedConfig {
        @Override
        protected void edit(JSONObject config) throws JSONException {
            config.put("enable_analytics_consent", false).put("consent_provider", "ConsentStandIn");
            config.getJSONObject("analytics").put("GoogleUMP", new JSONObject());
        }
    }
}
