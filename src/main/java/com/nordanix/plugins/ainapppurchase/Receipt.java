/*
 * Holds one purchase as a mutable record, which the adapters fill through the setters and pass to
 * the purchase and owned-items callbacks. The fields differ per store: GoogleIAP keeps the
 * purchase token, the raw purchase JSON and its signature; AmazonIAP keeps the receipt id as token
 * and the user id as data; FortumoIAP keeps the message id as token. The amount stays 1 unless
 * setAmount changes it.
 */
package com.nordanix.plugins.ainapppurchase;

public class Receipt {
  private String _token;
  private String _sku;
  private String _developerPayload;
  private String _data;
  private String _signature;
  private InAppPurchaseType _type;
  /**
   * A store that does not say buys one unit.
   */
  private int _amount = 1;

  public String getToken() {
    return _token;
  }

  public void setToken(String token) {
    _token = token;
  }

  public String getSku() {
    return _sku;
  }

  public void setSku(String sku) {
    _sku = sku;
  }

  public String getDeveloperPayload() {
    return _developerPayload;
  }

  public void setDeveloperPayload(String developerPayload) {
    _developerPayload = developerPayload;
  }

  public String getData() {
    return _data;
  }

  public void setData(String data) {
    _data = data;
  }

  public String getSignature() {
    return _signature;
  }

  public void setSignature(String signature) {
    _signature = signature;
  }

  public InAppPurchaseType getType() {
    return _type;
  }

  public void setType(InAppPurchaseType type) {
    _type = type;
  }

  public int getAmount() {
    return _amount;
  }

  public void setAmount(int amount) {
    _amount = amount;
  }
}
