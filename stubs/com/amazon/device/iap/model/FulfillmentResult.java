// Stand-in for the Amazon IAP SDK (Amazon's billing service): what the app did with a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
