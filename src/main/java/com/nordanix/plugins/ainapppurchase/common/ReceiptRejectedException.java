package com.nordanix.plugins.ainapppurchase.common;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * A receipt that failed the store's verification; it is never a successful purchase.
 */
public class ReceiptRejectedException extends Exception {
    private final Receipt _receipt;

    public ReceiptRejectedException(Receipt receipt, String message) {
        super(message);
        _receipt = receipt;
    }

    public Receipt getReceipt() {
        return _receipt;
    }
}
