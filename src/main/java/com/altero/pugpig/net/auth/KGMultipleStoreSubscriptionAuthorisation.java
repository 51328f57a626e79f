/*
 * Keeps a list of subscription products registered per store (Google, Amazon, test store) and
 * answers purchase, price and subscription questions by dispatching to whichever store
 * `findStoreToBuyFrom()` selects. Each Google entry owns its own
 * `GoogleSubscriptionAuthorisation`. Amazon and test-store entries carry none and share the single
 * inherited `amazonAuthorisation` or `testStoreAuthorisation`. Subscription status is checked in
 * the fixed order Amazon, Google entries in list order, then test store. The first subscribed
 * store found also serves credential requests. Filtered lists of available subscriptions are
 * cached per store and cleared by the matching `add` method.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleSubscriptionAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation
{
    /**
     * Holds entries from every store in insertion order. Google entries are told apart from the
     * others only by a non-null `googleSubscriptionAuthorisation`.
     */
    private final ArrayList<KGMultipleStoreSubscription> subscriptions;
    private ArrayList<KGMultipleStoreSubscription> availableAmazonCache;
    private ArrayList<KGMultipleStoreSubscription> availableGoogleCache;
    private ArrayList<KGMultipleStoreSubscription> availableTestStoreCache;

    public KGMultipleStoreSubscriptionAuthorisation()
    {
        subscriptions = new ArrayList<>();
    }

    /**
     * The shared Google public key is reset from config before each entry is built. If
     * construction throws, the entry is silently not added and the Google cache is left as it was.
     */
    public void addGoogle(String base64PublicKey, String sku, String description, boolean available)
    {
        GoogleAuthorisation.setPublicKey(PPConfig.sharedConfig().googlePlayPublicKey());  //reset public key
        try
        {
            KGMultipleStoreSubscription sub = new KGMultipleStoreSubscription();
            sub.googleSubscriptionAuthorisation = new GoogleSubscriptionAuthorisation(base64PublicKey, sku, DeviceIdentity.deviceIdentity());
            sub.sku = sku;
            sub.description = description;
            sub.available = available;
            subscriptions.add(sub);
            availableGoogleCache = null;
        } catch (Exception ignored)
        {

        }
    }

    /**
     * Only the first call creates the Amazon authorisation, so key and secret passed to later
     * calls are ignored. Every call still adds an entry for its SKU.
     */
    public void addAmazon(String amazonAppKey, String secret, String sku, String description, boolean available)
    {
        try
        {
            //	One integration per app
            if (amazonAuthorisation == null)
            {
                amazonAuthorisation = new AmazonSubscriptionAuthorisation(amazonAppKey, secret, DeviceIdentity.deviceIdentity());
            }

            KGMultipleStoreSubscription sub = new KGMultipleStoreSubscription();
            sub.sku = sku;
            sub.description = description;
            sub.available = available;
            subscriptions.add(sub);
            availableAmazonCache = null;
        } catch (Exception ignored)
        {

        }
    }

    public void addTestStore(String sku, String description, boolean available)
    {
        // Each call replaces the test-store authorisation with one for this SKU, so only the most
        // recently added SKU is backed by it.
        testStoreAuthorisation = new TestStoreAuthorisation(sku);
        KGMultipleStoreSubscription sub = new KGMultipleStoreSubscription();
        sub.sku = sku;
        sub.description = description;
        sub.available = available;
        subscriptions.add(sub);
        availableTestStoreCache = null;
    }

    //	Authorisation methods

    @Override
    public boolean hasPurchasedProductIdentifier(String itemId)
    {
        // The item id is ignored, so any active subscription counts as owning every item.
        return isSubscribed();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String sku, AuthCompletionHandler completionHandler)
    {
        Authorisation subscribedStore = subscribedStore();
        if (subscribedStore != null)
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscribed store requestCredentialsForProductIdentifier: %s", subscribedStore.toString());
            subscribedStore.requestCredentialsForProductIdentifier(sku, completionHandler);
        } else
        {
            PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No subscribed store");
            // With no subscribed store, the handler is called immediately on the caller's thread
            // with null credentials and error code -1.
            completionHandler.run(sku, null, null, null, new AuthError(-1));
        }
    }

    @Override
    Store findStoreToBuyFrom()
    {
        // The scan runs only while no store has been chosen. The first entry whose Google store is
        // available fixes `GOOGLE_STORE` for all later calls. Otherwise the choice is left to the
        // parent class.
        if (storeToBuyFrom == Store.UNDEFINED)
        {
            for (int i = 0; i < subscriptions.size(); ++i)
            {
                if (subscriptions.get(i).googleStoreIsAvailable())
                {
                    storeToBuyFrom = Store.GOOGLE_STORE;
                    PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Subscription found store: %s", storeToBuyFrom);
                    return storeToBuyFrom;
                }
            }
        }

        return super.findStoreToBuyFrom();
    }

    /**
     * Attempt to subscribe to the product with the given SKU.
     */
    public void subscribe(String sku)
    {
        // `findStoreToBuyFrom()` is evaluated once, and every store operation below follows that
        // choice.
        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon subscription, %s", sku);
                if (amazonAuthorisation != null)
                {
                    ((AmazonSubscriptionAuthorisation) amazonAuthorisation).subscribe(sku);
                } else
                {
                    PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: amazonAuthorisation not available");
                }
                break;
            case GOOGLE_STORE:
                KGMultipleStoreSubscription isAvailable;
                // Only the first Google entry with a matching SKU is subscribed. If no entry
                // matches, the call does nothing and logs nothing.
                for (int i = 0; i < subscriptions.size(); ++i)
                {
                    isAvailable = subscriptions.get(i);
                    if (isAvailable != null && isAvailable.googleSubscriptionAuthorisation != null && isAvailable.sku.equals(sku))
                    {
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subscription, %s", sku);
                        isAvailable.googleSubscriptionAuthorisation.subscribe();
                        break;
                    }
                }
                break;
            case TEST_STORE:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore subscription, %s", sku);
                if (testStoreAuthorisation != null)
                {
                    ((TestStoreAuthorisation) testStoreAuthorisation).subscribe();
                } else
                {
                    PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore not available");
                }
                break;
            // Any other store value, including an undecided one, throws
            // `IllegalArgumentException`, so callers must handle it.
            default:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: No store to subscribe through.");
                throw new IllegalArgumentException("No subscription store is available.");
        }
    }

    /*
    *   Checks the subscription state already known to each store.
    */
    public boolean isSubscribed()
    {
        return (subscribedStore() != null);
    }

    /**
     * Each store check is wrapped separately, so an exception in one store counts as "not
     * subscribed" and the next store is still checked. Amazon wins if more than one store reports
     * a subscription.
     */
    private Authorisation subscribedStore()
    {
        //	AMAZON
        try
        {
            if (amazonAuthorisation != null && ((AmazonSubscriptionAuthorisation) amazonAuthorisation).isSubscribed())
            {
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon : isSubscribed");
                //	Amazon is set as a subscription
                return amazonAuthorisation;
            }
        } catch (Exception ignored)
        {
        }

        //	GOOGLE
        if (subscriptions != null)
        {
            KGMultipleStoreSubscription isSubscribed;
            for (int i = 0; i < subscriptions.size(); ++i)
            {
                try
                {
                    isSubscribed = subscriptions.get(i);
                    if (isSubscribed != null && isSubscribed.googleSubscriptionAuthorisation != null && isSubscribed.googleSubscriptionAuthorisation.isSubscribed())
                    {
                        PPLog.Log("Google Play : isSubscribed (%d)", i);
                        return isSubscribed.googleSubscriptionAuthorisation;
                    }
                } catch (Exception ignored)
                {
                }
            }
        }

        //	TEST STORE
        try
        {
            if (testStoreAuthorisation != null && ((TestStoreAuthorisation) testStoreAuthorisation).isSubscribed())
            {
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore : isSubscribed");
                return testStoreAuthorisation;
            }
        } catch (Exception ignored)
        {
        }

        return null;
    }

    //	Item lists methods

    @Override
    public String price(String sku)
    {
        // Stays null when the store is undecided or no Google entry matches the SKU, because the
        // switch has no default branch.
        String result = null;
        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                if (amazonAuthorisation != null)
                    result = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).price(sku);
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon subs price %s -> %s (store: %s)", sku, (result != null ? result : "NULL"), storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                KGMultipleStoreSubscription isAvailable;
                for (int i = 0; i < subscriptions.size(); ++i)
                {
                    isAvailable = subscriptions.get(i);
                    if (isAvailable != null && isAvailable.googleSubscriptionAuthorisation != null && isAvailable.sku.equals(sku))
                    {
                        result = isAvailable.googleSubscriptionAuthorisation.price();
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price %s -> %s (store: %s)", sku, (result != null ? result : "NULL"), storeToBuyFrom);
                        break;
                    }
                }
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    result = ((TestStoreAuthorisation) testStoreAuthorisation).price(sku);
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore subs price %s -> %s (store: %s)", sku, (result != null ? result : "NULL"), storeToBuyFrom);
                break;
        }

        return result;
    }

    @Override
    public double getPriceValue(String sku)
    {
        // Amazon and an undecided store both leave this at 0. Only Google and the test store look
        // up a real value.
        double result = 0;

        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon item price value %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                KGMultipleStoreSubscription isAvailable;
                for (int i = 0; i < subscriptions.size(); ++i)
                {
                    isAvailable = subscriptions.get(i);
                    if (isAvailable != null && isAvailable.googleSubscriptionAuthorisation != null && isAvailable.sku.equals(sku))
                    {
                        result = isAvailable.googleSubscriptionAuthorisation.priceValue(sku);
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price value %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                        break;
                    }
                }
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    result = ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(sku);
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore subs price value %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                break;
        }

        return result;
    }

    @Override
    public String getPriceCurrency(String sku)
    {
        String result = null;

        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                // Amazon returns an empty string rather than null. An undecided store or an
                // unmatched Google SKU returns null.
                result = "";
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Amazon item price currency %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                break;
            case GOOGLE_STORE:
                KGMultipleStoreSubscription isAvailable;
                for (int i = 0; i < subscriptions.size(); ++i)
                {
                    isAvailable = subscriptions.get(i);
                    if (isAvailable != null && isAvailable.googleSubscriptionAuthorisation != null && isAvailable.sku.equals(sku))
                    {
                        result = isAvailable.googleSubscriptionAuthorisation.priceCurrency(sku);
                        PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: Google subs price currency %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                        break;
                    }
                }
                break;
            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    result = ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(sku);
                PPLog.Log("KGMultipleStoreSubscriptionAuthorisation: TestStore subs price currency %s -> %s (store: %s)", sku, result, storeToBuyFrom);
                break;
        }

        return result;
    }

    /**
     * The cached list itself is returned, so a caller that modifies it changes what later calls
     * see until the next `add` call clears the cache. An undecided store gets a new empty list
     * each time.
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions()
    {
        switch (findStoreToBuyFrom())
        {
            case AMAZON_STORE:
                if (availableAmazonCache == null)
                {
                    availableAmazonCache = new ArrayList<>();
                    for (KGMultipleStoreSubscription sub : subscriptions)
                    {
                        // The Amazon and test-store lists use the same filter, so each contains
                        // the available entries added through both `addAmazon` and `addTestStore`.
                        if (sub.googleSubscriptionAuthorisation == null && sub.available)
                        {
                            availableAmazonCache.add(sub);
                        }
                    }
                }

                return availableAmazonCache;

            case GOOGLE_STORE:
                if (availableGoogleCache == null)
                {
                    availableGoogleCache = new ArrayList<>();
                    for (KGMultipleStoreSubscription sub : subscriptions)
                    {
                        if (sub.googleSubscriptionAuthorisation != null && sub.available)
                        {
                            availableGoogleCache.add(sub);
                        }
                    }
                }

                return availableGoogleCache;

            case TEST_STORE:
                if (availableTestStoreCache == null)
                {
                    availableTestStoreCache = new ArrayList<>();
                    for (KGMultipleStoreSubscription sub : subscriptions)
                    {
                        if (sub.googleSubscriptionAuthorisation == null && sub.available)
                        {
                            availableTestStoreCache.add(sub);
                        }
                    }
                }

                return availableTestStoreCache;
        }

        return new ArrayList<>();
    }
}
