/*
 * A sign-in variant whose login always opens the voucher redemption screen; everything after
 * submission runs through the inherited sign-in and verification.
 */
package com.altero.pugpig.net.auth;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.NavGraphDirections;

/**
 * Voucher codes, redeemed through the voucher form against a Pugpig sign-in server of type
 * "PugpigVoucher". The form submits through loginWithSubscriberData, so it takes no session type
 * or completion of its own.
 */
public class PugpigVoucherAuthorisation extends PugpigAuthorisation {

    /** The code, when given (e.g. from a /c/voucher/<code> link), fills the form. */
    public NavDirections loginNavDirection(String code, AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler completion) {
        // The code is passed to the redeem screen as given, null included. Because it takes a code
        // first, this method sits beside the inherited two-argument loginNavDirection instead of
        // replacing it.
        return NavGraphDirections.actionGlobalRedeemVoucher().setCode(code);
    }
}
