// Stand-in for the Amazon IAP SDK (Amazon's billing service): what kind of item a receipt is for.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
