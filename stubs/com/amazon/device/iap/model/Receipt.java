// Stand-in for the Amazon IAP SDK (Amazon's billing service): the receipt of a purchase.
package com.amazon.device.iap.model;

/**
 * Unlike the Amazon SDK's receipt, this stub keeps no purchase or cancel date.
 */
public class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, ProductType productType, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
