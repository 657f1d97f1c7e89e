/*
 * Features a caller asks about through AInAppPurchase.isSupported.
 */
package com.nordanix.plugins.ainapppurchase;

public enum StoreCapability {
  QUERY_STORE_ITEMS,
  SUBSCRIPTIONS,
  USER_CAN_CHOOSE_AMOUNT
}
