/*
 * Checks that a device locale change makes the app reload its localised string overrides and that
 * strings with no translation for the new locale fall back to the bundle's English.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.*;

import android.content.Intent;

import com.altero.pugpigbolt.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class LocaleTest {
    @Test
    public void deviceLocaleChangeReloadsTheBundleStrings() {
        // Holds the current map instance, so the check below can tell whether it was replaced.
        Map<String, String> loaded = StringUtils.localizedOverrides;
        RuntimeEnvironment.setQualifiers("fr");
        // The broadcast goes through the app's own context, so receivers the app registered at
        // start-up get it; idling then runs them.
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();

        // A different map object shows that a reload happened, whatever its contents are.
        assertNotSame(loaded, StringUtils.localizedOverrides);
        // the bundle has English strings only (R.string.locales), so they stay
        assertEquals("Reader", StringUtils.getLocalisableString(R.string.app_name));
    }
}
