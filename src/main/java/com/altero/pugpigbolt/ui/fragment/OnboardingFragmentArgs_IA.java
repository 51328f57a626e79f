/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class OnboardingFragmentArgs_IA {
}
