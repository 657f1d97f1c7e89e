package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * Receives the results of an AInAppPurchase.
 */
public abstract class AInAppPurchaseCallbacks {

  public abstract void onConnected();

  public abstract void onFailed(Throwable e);

  public abstract void onQueryStoreItemsSuccessful(List<String> requestedSkus,
      List<ItemDescription> foundItems);

  public abstract void onQueryStoreItemsFailed(Throwable e);

  /**
   * errors holds the items that could not be verified; they are not in receipts.
   */
  public abstract void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> errors);

  public abstract void onQueryOwnedItemsFailed(Throwable e);

  public abstract void onPurchasePending(String sku, String payload, ResponseOrigin origin);

  public abstract void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);

  public abstract void onPurchaseFailed(Throwable e, String sku, String payload,
      ResponseOrigin origin);

  public abstract void onPurchaseCancelled(String sku);
}
