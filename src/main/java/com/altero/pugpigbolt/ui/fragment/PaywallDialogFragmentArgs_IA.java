/*
 * Declares an empty final class that has no fields or methods.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class PaywallDialogFragmentArgs_IA
{
}
