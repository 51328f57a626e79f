// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap.model;

/**
 * The SDK also has CONSUMABLE.
 */
public enum ProductType { ENTITLED, SUBSCRIPTION }
