// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap.model;

/** Never made by the stand-in. */
public abstract class Product {
    /**
     * The SDK's Product also has getters such as getSku.
     */
    public abstract String getPrice();
}
