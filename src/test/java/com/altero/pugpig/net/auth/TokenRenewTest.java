/*
 * Robolectric test of token renewal at start. Its application signs in twice against the local
 * auth server before startup and seeds the BoltUserDefaults preferences with the first, now stale,
 * token. The test then waits for access and checks that the app holds a different account token
 * and a signed-in message.
 */
package com.altero.pugpig.net.auth;

import static com.altero.pugpigbolt.AuthTesting.await;
import static org.junit.Assert.*;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.HostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/** The app starts with a sign-in whose token has gone stale. */
@RunWith(AppTestRunner.class)
@Config(application = TokenRenewTest.Launch.class)
public class TokenRenewTest {
    public static class Launch extends HostApplication {
        static String stale;

        @Override
        public void onCreate() {
            // signed in on this device, then again elsewhere: the server now holds the first token stale
            AuthTesting.addReader(Map.of());
            stale = signIn();
            signIn();
            // commit, not apply, so the token is written before the app starts reading
            // preferences.
            getSharedPreferences("BoltUserDefaults", MODE_PRIVATE).edit().putString("KGPPTokenaccount", stale).commit();
            // The app starts only after the stale token is in place.
            super.onCreate();
        }

        private static String signIn() {
            try (Scanner answer = new Scanner(new URL("https://localhost:8443/auth/sign_in/?email=" + AuthTesting.EMAIL + "&password=" + AuthTesting.PASSWORD).openStream())) {
                // The \A delimiter reads the whole response as one token, and the regex keeps only
                // the text between the token tags.
                return answer.useDelimiter("\\A").next().replaceAll(".*<token>(.*)</token>.*", "$1");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void aStaleTokenIsRenewedAtStart() throws Exception {
        // Renewal happens while the app starts, so the test waits for access before reading the
        // token.
        await(() -> App.getAuth().hasAccess());
        String renewed = App.getAuth().activeThirdPartyToken();
        assertNotEquals(Launch.stale, renewed);
        assertTrue(renewed.startsWith("account-"));
        assertEquals("Signed in as " + AuthTesting.EMAIL, App.getAuth().subscriptionMessage());
        App.getAuth().logout();
    }
}
