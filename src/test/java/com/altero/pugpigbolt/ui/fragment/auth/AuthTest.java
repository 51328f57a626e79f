/*
 * Robolectric tests of the sign-in, sign-out and voucher flows, driven through the tab host that
 * AuthTesting builds fresh for each test. Each form is opened by loading a "/c/…" link into the
 * host, filled and submitted through submit, and then awaited until the auth state or the form
 * message changes. Every outcome is checked in two places: on App.getAuth() and in the
 * authorisation status JSON that a page bridge reports. A form, the auth object and the bridge
 * therefore have to agree for a test to pass.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

import static com.altero.pugpigbolt.AuthTesting.EMAIL;
import static com.altero.pugpigbolt.AuthTesting.PASSWORD;
import static com.altero.pugpigbolt.AuthTesting.VOUCHER;
import static com.altero.pugpigbolt.AuthTesting.authorisationStatus;
import static com.altero.pugpigbolt.AuthTesting.await;
import static com.altero.pugpigbolt.AuthTesting.find;
import static com.altero.pugpigbolt.AuthTesting.open;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.CustomSettingsFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;


@RunWith(AppTestRunner.class)
public class AuthTest {
    /**
     * Replaced before every test; tests call get() on it each time rather than keeping the
     * activity.
     */
    private ActivityController<TabContainerActivity> tabs;

    /**
     * Adds the reader before the host is built, so each test starts from its own new controller
     * with the same setup.
     */
    @Before
    public void start() {
        AuthTesting.addReader(Map.of());
        tabs = AuthTesting.tabs();
    }

    @Test
    public void signingInWithTheAccountMarksTheUserSignedIn() throws Exception {
        // Confirms that no sign-in is carried in from elsewhere before the form is used.
        assertEquals("inactive", authorisationStatus(tabs.get()).getString("state"));
        open(tabs, "https://localhost/c/signin");
        submit(find(tabs.get(), LoginFragment.class), EMAIL, PASSWORD);
        // Both conditions are required: the form closing on its own would not prove that the
        // account was accepted.
        await(() -> find(tabs.get(), LoginFragment.class) == null && App.getAuth().hasAccess());
        JSONObject status = authorisationStatus(tabs.get());
        assertEquals("active", status.getString("state"));
        assertEquals("Signed in as " + EMAIL, status.getString("message"));
        // Only the prefix is asserted, which ties the token to an account sign-in without fixing
        // its full value.
        assertTrue(status.getString("token").startsWith("account-"));
    }

    @Test
    public void signInErrorsAreShownOnTheForm() throws Exception {
        open(tabs, "https://localhost/c/signin");
        LoginFragment login = find(tabs.get(), LoginFragment.class);
        submit(login, EMAIL, "wrong");
        await(() -> login.binding.authMessage.length() > 0);
        assertEquals("The email address or password is not recognised.", login.binding.authMessage.getText().toString());
        // After a refused sign-in the submit button is enabled again, so the user can retry.
        assertTrue(login.binding.authSubmit.isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Keeps the current network so it can be put back, then clears it so the form sees no
        // connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(login, EMAIL, PASSWORD);
        // The network is restored before waiting, so the test relies on the connectivity check
        // happening during the click itself.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        await(() -> login.binding.authSubmit.isEnabled());
        assertEquals("No internet connection.", login.binding.authMessage.getText().toString());
        // Even with the correct password, nothing signs in while offline.
        assertFalse(App.getAuth().isLoggedIn());
        assertEquals("inactive", authorisationStatus(tabs.get()).getString("state"));
    }

    @Test
    public void signingOutInTheSettingsClearsTheSignIn() throws Exception {
        // Map.of is immutable, so its entries are copied into a mutable HashMap.
        App.getAuth().login(new HashMap<>(Map.of("email", EMAIL, "password", PASSWORD)));
        await(() -> App.getAuth().hasAccess());
        // The bridge is taken before navigating, and its status is read from this same instance
        // after signing out.
        PugpigBridgeService timeline = AuthTesting.bridge(tabs.get());
        open(tabs, "https://localhost/t/settings");
        SettingsFragment settings = find(tabs.get(), SettingsFragment.class);
        // Once signed in, "Sign in" is absent; if "Sign out" were missing too, item would return
        // null and the click below would throw.
        assertNull(item(settings.getPreferenceScreen(), "Sign in"));
        item(settings.getPreferenceScreen(), "Sign out").performClick();
        // Runs the work that the click posted before the status is read.
        ShadowLooper.idleMainLooper();
        JSONObject status = new JSONObject(timeline.authorisationStatus());
        assertEquals("inactive", status.getString("state"));
        // After sign-out the token key is removed entirely, not just emptied.
        assertFalse(status.has("token"));
        // The same settings screen updates in place, without being reopened.
        assertNotNull(item(settings.getPreferenceScreen(), "Sign in"));
    }

    @Test
    public void aVoucherLinkFillsTheFormAndTheCodeIsRedeemed() throws Exception {
        // The code in the link path prefills the form's first field.
        open(tabs, "https://localhost/c/voucher/" + VOUCHER);
        RedeemVoucherFragment voucher = find(tabs.get(), RedeemVoucherFragment.class);
        assertEquals(VOUCHER, voucher.fields.get(0).getText().toString());
        voucher.binding.authSubmit.performClick();
        await(() -> find(tabs.get(), RedeemVoucherFragment.class) == null);
        assertTrue(App.getAuth().isAuthorisedByVoucher());
        assertFalse(App.getAuth().isAuthorisedByThirdParty());
        assertEquals("active", authorisationStatus(tabs.get()).getString("state"));
    }

    @Test
    public void anUnknownVoucherIsRefused() throws Exception {
        // No code in the path, so submit types one into the field.
        open(tabs, "https://localhost/c/voucher");
        RedeemVoucherFragment voucher = find(tabs.get(), RedeemVoucherFragment.class);
        submit(voucher, "NOT-A-CODE");
        await(() -> voucher.binding.authMessage.length() > 0);
        assertEquals("This voucher code is not valid.", voucher.binding.authMessage.getText().toString());
        assertFalse(App.getAuth().isAuthorisedByVoucher());
        assertEquals("inactive", authorisationStatus(tabs.get()).getString("state"));
    }

    @Test
    public void clearingVoucherCodesEndsTheVoucherAccess() throws Exception {
        // Redeems through the auth object directly, with an empty callback, skipping the form.
        App.getAuth().submitVoucherCodeRequest(new HashMap<>(Map.of("code", VOUCHER)), redeemed -> { });
        await(() -> App.getAuth().hasAccess());
        PugpigBridgeService timeline = AuthTesting.bridge(tabs.get());
        tabs.get().navigate(NavGraphDirections.actionGlobalCustomSettings());
        ShadowLooper.idleMainLooper();
        find(tabs.get(), CustomSettingsFragment.class).requireView().findViewById(R.id.clear_voucher_codes).performClick();
        // Asserted right after the click, without idling, so clearing takes effect during the
        // click.
        assertFalse(App.getAuth().isAuthorisedByVoucher());
        assertEquals("inactive", new JSONObject(timeline.authorisationStatus()).getString("state"));
    }

    @Test
    public void theFormFieldsShowHints() throws Exception {
        open(tabs, "https://localhost/c/signin");
        LoginFragment login = find(tabs.get(), LoginFragment.class);
        // String.valueOf turns a null hint into "null", so a missing hint fails the comparison
        // instead of throwing.
        assertEquals("Email address", String.valueOf(login.fields.get(0).getHint()));
        assertEquals("Password", String.valueOf(login.fields.get(1).getHint()));
        open(tabs, "https://localhost/c/voucher");
        assertEquals("Voucher code", String.valueOf(find(tabs.get(), RedeemVoucherFragment.class).fields.get(0).getHint()));
    }

    /**
     * Puts values[i] into field i, in order, then clicks submit; for example, (login, EMAIL,
     * "wrong") fills the email and password fields. Passing more values than there are fields
     * throws, and fields beyond the values keep their text.
     */
    private static void submit(AuthFragment form, String... values) {
        for (int i = 0; i < values.length; i++) form.fields.get(i).setText(values[i]);
        form.binding.authSubmit.performClick();
    }

    /**
     * Depth-first search by title that returns the first match; a group's own title is compared
     * before its children are searched, and null means no preference matched anywhere.
     */
    private static Preference item(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (title.equals(String.valueOf(preference.getTitle()))) return preference;
            Preference found = preference instanceof PreferenceGroup ? item((PreferenceGroup) preference, title) : null;
            if (found != null) return found;
        }
        return null;
    }
}
