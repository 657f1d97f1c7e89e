// Stand-in for the Amazon IAP SDK (Amazon's billing service): the receipt of a purchase.
package com.amazon.device.iap.model;

public class Receipt {
    private final String mReceiptId;
    private final String mSku;
    private final boolean mCanceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        mReceiptId = receiptId;
        mSku = sku;
        mCanceled = canceled;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
