/*
 * Declares an empty final class with no fields or methods.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class SavedTimelineFragmentArgs_IA {
}
