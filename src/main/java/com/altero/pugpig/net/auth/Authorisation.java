/*
 * Minimum contract shared by store and sign-in authorisations: subscription access and optional
 * user details.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Common view of every authorisation source. A ChangeType travels under "type" in the
 * AuthorisationUpdated broadcast.
 */
public interface Authorisation {

    enum ChangeType { access, userinfo, login, purchase, subscribe }

    boolean hasPurchasedSubscription();

    /**
     * May be null, as AmazonAuthorisation always returns.
     */
    Dictionary userInfo();
}
