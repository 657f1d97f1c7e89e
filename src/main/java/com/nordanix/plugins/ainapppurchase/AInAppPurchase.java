/*
 * Declares the operations that AmazonIAP, FortumoIAP and GoogleIAP implement. Most of them return
 * nothing and report later through AInAppPurchaseCallbacks; init comes first, because the Amazon
 * and Google adapters connect there.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One store's in-app purchases. Results arrive through AInAppPurchaseCallbacks.
 */
public interface AInAppPurchase {

  void confirm(String jsonOrReceiptSignature, String signedDataOrPurchaseToken,
      InAppPurchaseType type);

  void destroy();

  String getUserId();

  void init();

  boolean isSupported(StoreCapability capability);

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void queryOwnedItems();

  void queryStoreItems(List<String> skus);

  void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);

  void validateSkus(List<String> skus);
}
