/*
 * Holds one configured item as three values fixed in the constructor, with a toString that prints
 * them as named fields for logs.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.google.common.base.Objects;

/**
 * One configured item: the caller's SKU, its type and the Samsung item ID.
 */
public class SamsungItemInfo {
    private final String _sku;
    private final InAppPurchaseType _type;
    private final String _itemId;

    public SamsungItemInfo(String sku, InAppPurchaseType type, String itemId) {
        _sku = sku;
        _type = type;
        _itemId = itemId;
    }

    public String getSku() {
        return _sku;
    }

    public InAppPurchaseType getType() {
        return _type;
    }

    public String getItemId() {
        return _itemId;
    }

    @Override
    public String toString() {
        // Guava's toStringHelper gives the form SamsungItemInfo{sku=..., type=..., itemId=...},
        // and a null field prints as null.
        return Objects.toStringHelper(this).add("sku", _sku).add("type", _type).add("itemId", _itemId).toString();
    }
}
