// Stand-in for the Samsung IAP helper library (Samsung's billing service): one item of a group.
package com.sec.android.iap.lib.vo;

public class ItemVo {
    private final String mItemId;
    private final String mItemName;
    private final String mItemDesc;
    private final String mItemPriceString;

    public ItemVo(String itemId, String itemName, String itemDesc, String itemPriceString) {
        mItemId = itemId;
        mItemName = itemName;
        mItemDesc = itemDesc;
        mItemPriceString = itemPriceString;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDesc() {
        return mItemDesc;
    }

    public String getItemPriceString() {
        return mItemPriceString;
    }
}
