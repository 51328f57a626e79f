package com.altero.pugpigbolt.net.ads;

import static org.junit.Assert.*;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdsTest {
    @Test
    public void noAdProviderNamedMeansNoAds() {
        assertEquals("", App.getContext().getString(R.string.ad_provider));
        App.INSTANCE.loadAdProviderIfNeeded();  // as once consent allows ads
        assertNull(App.getAdProvider());
    }
}
