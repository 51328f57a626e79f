/*
 * A single call that lets a host turn its pager's swiping on or off.
 */
package com.altero.pugpigbolt.ui.actions;

/**
 * Implemented by the hosts of an image gallery pager.
 */
public interface ImageGalleryActions {
    void setScrollingEnabled(boolean enabled);
}
