// Stand-in for the Samsung IAP helper library (Samsung's billing service): a finished payment.
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
    private final String mItemId;
    private final String mPurchaseId;
    private final String mJsonString;

    public PurchaseVo(String itemId, String purchaseId, String jsonString) {
        mItemId = itemId;
        mPurchaseId = purchaseId;
        mJsonString = jsonString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getJsonString() {
        return mJsonString;
    }
}
