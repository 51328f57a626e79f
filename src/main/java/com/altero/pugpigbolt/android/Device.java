/*
 * Wraps a Context to answer questions about the device: network type and connectivity, data saver,
 * orientation, screen size in pixels, display density, phone form factor and whether the
 * manufacturer is Amazon. Connectivity and orientation are read fresh on every call. Display
 * metrics, density and the phone flag are stored in instance fields after their first read, and
 * isAmazonDevice is fixed once when the class loads.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.altero.pugpigbolt.R;

/**
 * Class for stuff related to the device on which the app is running.
 * Please add any device related items here.
 */
public class Device {
    final private Context context;
    public Device(Context context){
        this.context = context;
    }

    public enum ConnectivityState {
        Unknown, None, Wifi, Cellular
    }

    public enum OrientationState {
        Unknown, Portrait, Landscape
    }

    public ConnectivityState getConnectivityState(){
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no active network.
        final NetworkInfo activeNetwork = connMgr != null ? connMgr.getActiveNetworkInfo() : null;

        // No active network gives None; network types other than Wi-Fi and mobile, such as
        // Ethernet, give Unknown.
        if(activeNetwork == null){
            return ConnectivityState.None;
        } else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityState.Wifi;
        } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityState.Cellular;
        } else {
            return ConnectivityState.Unknown;
        }
    }

    public boolean isConnected(){
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        // All three checks must pass; a network that is available but still connecting counts as
        // not connected.
        return (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
    }
    public boolean isDataSaverActive() {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr != null) {
            // Only the fully enabled status counts; the whitelisted and disabled statuses both
            // return false.
            return  connMgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return false;
    }

    public OrientationState getOrientationState(){
        Configuration configuration = context.getResources().getConfiguration();
        switch(configuration.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                return OrientationState.Landscape;
            case Configuration.ORIENTATION_PORTRAIT:
                return OrientationState.Portrait;
            default:
                return OrientationState.Unknown;
        }
    }

    /**
     * Filled by whichever of the width and height getters runs first, then shared by both.
     */
    private DisplayMetrics cachedDisplayMetrics;
    public int getScreenWidth() {
        if(cachedDisplayMetrics==null){
            cachedDisplayMetrics = context.getResources().getDisplayMetrics();
        }
        return cachedDisplayMetrics.widthPixels;
    }

    public int getScreenHeight() {
        if(cachedDisplayMetrics==null){
            cachedDisplayMetrics = context.getResources().getDisplayMetrics();
        }
        return cachedDisplayMetrics.heightPixels;
    }

    /**
     * Orientation-independent sizes, e.g. 1080 by 2400 pixels gives 2400 as major and 1080 as
     * minor.
     */
    public int getScreenMajorSize() {
        return Math.max(getScreenWidth(), getScreenHeight());
    }

    public int getScreenMinorSize() {
        return Math.min(getScreenWidth(), getScreenHeight());
    }

    private float density = 0f;
    public float density() {
        // Zero serves as the not-yet-loaded marker for the cached density.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * True if running on a phone-like device. False for other devices.
     */
    private Boolean cachedIsPhone = null;
    public final boolean isPhone(){
        if(cachedIsPhone == null) {
            // Read from a boolean resource, so its value comes from the resource set chosen for
            // the device's configuration.
            cachedIsPhone = context.getResources().getBoolean(R.bool.is_phone);
        }
        return cachedIsPhone;
    }

    public final static boolean isAmazonDevice = Build.MANUFACTURER.equals("Amazon");

}//class Device
