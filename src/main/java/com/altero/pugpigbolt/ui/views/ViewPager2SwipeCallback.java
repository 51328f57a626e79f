/*
 * The pager's callbacks feed three pieces of state: dragging follows the scroll state,
 * selectedPosition drives the swipe callbacks, and visiblePosition drives the visibility
 * callbacks. Both positions start at -1, meaning nothing has been reported yet.
 */
package com.altero.pugpigbolt.ui.views;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Reports page changes made by the user's drag as swipes (left = on to a later page, right = back
 * to an earlier one), and reports which page is shown once the pager comes to rest.
 */
public abstract class ViewPager2SwipeCallback extends ViewPager2.OnPageChangeCallback {
    private int selectedPosition = -1;
    private int visiblePosition = -1;
    private boolean dragging = false;

    public abstract void onPageSwipeLeft(int fromPosition, int toPosition);

    public abstract void onPageSwipeRight(int fromPosition, int toPosition);

    public abstract void onPageVisibilityChange(int position, boolean visible);

    @Override
    public void onPageScrollStateChanged(int state) {
        // SETTLING leaves the flag alone, so a selection made while the page settles after the
        // finger lifts still counts as a drag.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
            dragging = true;
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
            dragging = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The first selection, and selections made without a drag such as setCurrentItem, are
        // recorded but not reported. For example, dragging from 2 to 3 calls onPageSwipeLeft(2,
        // 3).
        if (dragging && selectedPosition != -1 && position != selectedPosition) {
            if (position > selectedPosition) {
                onPageSwipeLeft(selectedPosition, position);
            } else {
                onPageSwipeRight(selectedPosition, position);
            }
        }
        selectedPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Zero offset pixels means a page exactly fills the pager. For example, coming to rest on
        // 1 after 0 reports (0, false) and then (1, true).
        if (positionOffsetPixels == 0 && position != visiblePosition) {
            if (visiblePosition != -1) {
                onPageVisibilityChange(visiblePosition, false);
            }
            visiblePosition = position;
            onPageVisibilityChange(position, true);
        }
    }
}
