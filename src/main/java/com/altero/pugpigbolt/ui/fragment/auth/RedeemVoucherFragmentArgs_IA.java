/*
 * Declares an empty final class with no fields or methods.
 */
package com.altero.pugpigbolt.ui.fragment.auth;

public final class RedeemVoucherFragmentArgs_IA {
}
