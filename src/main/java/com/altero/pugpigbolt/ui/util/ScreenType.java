/*
 * Declares two screen kinds as constants with no fields or behaviour.
 */
package com.altero.pugpigbolt.ui.util;

/**
 * Screen types reported to analytics by name, so the constant names must not change.
 */
public enum ScreenType {
    Timeline,
    SavedTimeline
}
