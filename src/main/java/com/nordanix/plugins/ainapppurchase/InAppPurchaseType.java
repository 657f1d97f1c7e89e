package com.nordanix.plugins.ainapppurchase;

/**
 * The numbers of toInt() are what Unity receives; keep them.
 */
public enum InAppPurchaseType {
  UNKNOWN(0),
  INAPPPURCHASE(1),
  INAPPPURCHASE_MANAGED(2),
  INAPPPURCHASE_UNMANAGED(3),
  SUBSCRIPTION(4);

  private final int _value;

  private InAppPurchaseType(int value) {
    _value = value;
  }

  public int toInt() {
    return _value;
  }
}
