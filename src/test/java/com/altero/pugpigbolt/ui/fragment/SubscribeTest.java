/*
 * Checks that the subscription and purchase paths come to nothing when no store is present: the
 * subscribe screen shows its retry message with no options, and buying an edition grants no
 * access. Each test opens a deep link into tabs set up by AuthTesting.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.AuthTesting.find;
import static com.altero.pugpigbolt.AuthTesting.open;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Play Billing is the real library: under Robolectric it finds no store on the device, so nothing can be bought. */
@RunWith(AppTestRunner.class)
public class SubscribeTest {
    private ActivityController<TabContainerActivity> tabs;

    @Before
    public void start() {
        // Each test gets its own tabs, so every deep link starts from the same state.
        tabs = AuthTesting.tabs();
    }

    @Test
    public void theSubscribeScreenOffersNoProductsWithoutAStore() {
        open(tabs, "https://localhost/c/subscribe");
        // The bare /c/subscribe path opens no SubscribeFragment; only the /iap path does.
        assertNull(find(tabs.get(), SubscribeFragment.class));

        open(tabs, "https://localhost/c/subscribe/iap");
        View subscribe = find(tabs.get(), SubscribeFragment.class).requireView();
        assertEquals("The subscription options could not be loaded.", ((TextView) subscribe.findViewById(R.id.subscribe_retry_title)).getText().toString());
        assertEquals(0, ((ViewGroup) subscribe.findViewById(R.id.subscription_options)).getChildCount());
        View retry = subscribe.findViewById(R.id.subscription_fetch_retry);
        retry.performClick();
        ShadowLooper.idleMainLooper();
        // After the click retry is disabled, and still no options appear because the store stays
        // unavailable.
        assertFalse(retry.isEnabled());
        assertEquals(0, ((ViewGroup) subscribe.findViewById(R.id.subscription_options)).getChildCount());
        assertFalse(App.getAuth().isStoreEnabled());
    }

    @Test
    public void buyingAnEditionWithoutAStoreLeavesItUnpaid() throws Exception {
        open(tabs, "https://localhost/c/buy/edition-2024-02");
        ShadowLooper.idleMainLooper();
        // Asks the bridge, as the page would, for the authorisation status of a list of ids; the
        // answer maps each id to whether it is authorised.
        JSONObject status = new JSONObject(AuthTesting.bridge(tabs.get()).issueAuthorisationStatus("[\"edition-2024-02\"]"));
        assertFalse(status.getBoolean("edition-2024-02"));
        assertFalse(App.getAuth().hasAccess());
    }
}
