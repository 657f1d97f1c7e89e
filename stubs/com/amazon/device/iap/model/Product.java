// Stand-in for the Amazon IAP SDK (Amazon's billing service): an item of the app's catalogue.
package com.amazon.device.iap.model;

public class Product {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    public Product(String sku, String title, String description, String price) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
