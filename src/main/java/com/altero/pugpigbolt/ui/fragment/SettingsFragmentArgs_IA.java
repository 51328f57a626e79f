/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class SettingsFragmentArgs_IA {
}
