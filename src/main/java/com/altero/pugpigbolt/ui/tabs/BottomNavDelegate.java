/*
 * A single void callback with no arguments, so implementers get no tab identity.
 */
package com.altero.pugpigbolt.ui.tabs;

/**
 * Implemented by a tab's primary fragment to handle a tap on the tab that is already selected.
 */
public interface BottomNavDelegate {
    void onReselected();
}
