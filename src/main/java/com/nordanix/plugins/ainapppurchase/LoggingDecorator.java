/*
 * Wraps a store-specific purchase object, logs the entry of most calls with their arguments
 * through the logger that store supplies, and forwards each call unchanged to the wrapped object.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.slf4j.ext.XLogger;

class LoggingDecorator implements AInAppPurchase {
  private final XLogger _log;
  private final AInAppPurchase _impl;

  /**
   * xLogger comes from the wrapped store object, so log lines appear under that store's logger
   * rather than this class.
   */
  public LoggingDecorator(AInAppPurchase impl, XLogger xLogger) {
    _impl = impl;
    _log = xLogger;
  }

  @Override
  public void confirm(String jsonOrReceiptSignature, 
      String signedDataOrPurchaseToken, InAppPurchaseType type) {
    _log.entry(jsonOrReceiptSignature, signedDataOrPurchaseToken, type);
    _impl.confirm(jsonOrReceiptSignature, signedDataOrPurchaseToken, type);
  }

  @Override
  public void destroy() {
    _log.entry();
    _impl.destroy();
  }

  /**
   * getUserId and isSupported are forwarded without any logging.
   */
  @Override
  public String getUserId() {
    return _impl.getUserId();
  }

  @Override
  public void init() {
    // The library version is logged before the wrapped object initialises.
    _log.info("AInAppPurchase Version: {}", "2.5.3");
    _impl.init();
  }

  @Override
  public boolean isSupported(StoreCapability capability) {
    return _impl.isSupported(capability);
  }

  @Override
  public void onActivityResult(Activity activity, int request,
      int resultCode, Intent data) {
    // Only the intent's action is logged, or the text "null" when there is no intent, so its
    // extras stay out of the log.
    _log.entry(activity, request, resultCode, 
        data == null ? "null" : data.getAction());
    if (_impl != null) {
      _impl.onActivityResult(activity, request, resultCode, data);
    }
  }

  @Override
  public void queryOwnedItems() {
    _log.entry();
    _impl.queryOwnedItems();
    
  }

  @Override
  public void queryStoreItems(List<String> skus) {
    _log.entry(skus);
    _impl.queryStoreItems(skus);
  }

  @Override
  public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
    _log.entry(sku, type, developerPayload);
    _impl.requestPurchase(sku, type, developerPayload);
  }

  @Override
  public void validateSkus(List<String> skus) {
    _log.entry(skus);
    _impl.validateSkus(skus);    
  }
}
