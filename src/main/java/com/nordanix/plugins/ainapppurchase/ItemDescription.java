/*
 * Holds a fixed description of one store item, as handed to onQueryStoreItemsSuccessful; each
 * adapter fills it from the store's answer or from its configuration. The price is the store's own
 * text and is null from FortumoIAP.
 */
package com.nordanix.plugins.ainapppurchase;

public class ItemDescription {
  private final String _sku;
  private final String _title;
  private final String _description;
  private final InAppPurchaseType _type;
  private final String _price;

  public ItemDescription(String sku, String title, String description,
      InAppPurchaseType type, String price) {
    _sku = sku;
    _title = title;
    _description = description;
    _type = type;
    _price = price;
  }

  public String getSku() {
    return _sku;
  }

  public String getTitle() {
    return _title;
  }

  public String getDescription() {
    return _description;
  }

  public InAppPurchaseType getType() {
    return _type;
  }

  public String getPrice() {
    return _price;
  }
}
