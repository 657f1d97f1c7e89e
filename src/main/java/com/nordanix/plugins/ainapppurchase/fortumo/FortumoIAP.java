/*
 * Runs purchases through Fortumo's payment screen, using only the items given to the constructor,
 * keyed by SKU. requestPurchase builds a PaymentRequest from the item's service, secret and
 * product name, stores the SKU and payload, and starts the screen. onActivityResult maps the
 * billing status to success, pending, cancel or failure. Owned items are found by asking Fortumo
 * whether each managed item's non-consumable payment is billed. Nothing is consumed and there is
 * no user id.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;
import android.content.Intent;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Adapts the Fortumo SDK to AInAppPurchase. The items and their Fortumo services come from the
 * build's configuration. A purchase opens Fortumo's payment screen, whose result arrives through
 * onActivityResult; only a billed payment is a purchase.
 */
public class FortumoIAP implements AInAppPurchase {

    private static final XLogger _log = XLoggerFactory.getXLogger(FortumoIAP.class);
    /**
     * onActivityResult ignores results with any other code, so it must differ from the other
     * request codes the host activity uses.
     */
    private static final int PAYMENT_REQUEST_CODE = 10002;
    private final AInAppPurchasePlatformEnvironment _platformEnvironment;
    private final AInAppPurchaseCallbacks _callbacks;
    /**
     * One entry per SKU; when two items share a SKU, the later one in the constructor's list wins.
     */
    private final Map<String, FortumoItemInfo> _itemInfoMap;
    private final boolean _developmentMode;
    /**
     * Holds a value only while the payment screen is open; onActivityResult takes it and clears it.
     */
    private String _purchasingSku;
    /**
     * Payload of the purchase in progress, copied into the billed receipt or into the pending
     * report.
     */
    private String _purchasingPayload;

    /**
     * A null item list throws NullPointerException; the items are copied into the map, so later
     * changes to the list are not seen.
     */
    public FortumoIAP(
            AInAppPurchasePlatformEnvironment platformEnvironment,
            AInAppPurchaseCallbacks callbacks,
            List<FortumoItemInfo> items,
            boolean developmentMode
            ) {
        _log.entry(platformEnvironment, callbacks, items, developmentMode);
        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = checkNotNull(callbacks, "callbacks == null");
        checkNotNull(items, "items == null");
        _developmentMode = developmentMode;
        _itemInfoMap = new HashMap<String, FortumoItemInfo>();
        for (FortumoItemInfo item : items) {
            _itemInfoMap.put(item.getSku(), item);
        }
    }

    /**
     * Throws IllegalArgumentException for a SKU that is not configured; the callers here catch it
     * and report it through their failure callback.
     */
    private FortumoItemInfo getItemInfo(String sku) {
        FortumoItemInfo itemInfo = _itemInfoMap.get(sku);
        if (itemInfo == null) {
            throw new IllegalArgumentException(String.format("Unknown sku '%s'", sku));
        }
        return itemInfo;
    }

    /**
     * Fortumo knows a non-consumable by its product name. Where none is configured, the SKU is
     * the name, so that the items stay apart.
     */
    private static String getProductName(FortumoItemInfo itemInfo) {
        // An item with SKU coins_100 and no product name is known to Fortumo as coins_100.
        return Strings.isNullOrEmpty(itemInfo.getProductName()) ? itemInfo.getSku() : itemInfo.getProductName();
    }

    /**
     * Fortumo bills each payment once; there is nothing to consume.
     */
    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getUserId() {
        return null;
    }

    public XLogger getXLogger() {
        return _log;
    }

    /**
     * Fortumo needs no connection. Development mode is only logged: what counts as paid is the
     * billing status alone, in any mode.
     */
    @Override
    public void init() {
        _log.info("Development mode: {}", _developmentMode);
        _callbacks.onConnected();
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        final boolean ret;
        switch (capability) {
        case QUERY_STORE_ITEMS:
            ret = true;
            break;
        case SUBSCRIPTIONS:
        case USER_CAN_CHOOSE_AMOUNT:
            ret = false;
            break;
        default:
            throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
        }
        return ret;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result that comes when no purchase is open, are ignored, so a
        // repeated result cannot report twice.
        if (requestCode != PAYMENT_REQUEST_CODE || _purchasingSku == null) {
            return;
        }
        String sku = _purchasingSku;
        // Cleared before any callback, so the purchase closes even when building the receipt
        // throws.
        _purchasingSku = null;
        try {
            // A result other than RESULT_OK, or one without data, counts as a user cancel, not as
            // a failure.
            if (resultCode != Activity.RESULT_OK || data == null) {
                _callbacks.onPurchaseCancelled(sku);
                return;
            }
            PaymentResponse response = new PaymentResponse(data);
            switch (response.getBillingStatus()) {
            case MpUtils.MESSAGE_STATUS_BILLED:
            {
                Receipt receipt = new Receipt();
                // The Fortumo message id becomes the token as decimal text; id 42 gives "42".
                receipt.setToken(String.valueOf(response.getMessageId()));
                receipt.setSku(sku);
                receipt.setDeveloperPayload(_purchasingPayload);
                // The type comes from the configuration, not from the type passed to
                // requestPurchase; a SKU no longer configured throws here and is reported as a
                // failure.
                receipt.setType(getItemInfo(sku).getType());
                _callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                break;
            }
            case MpUtils.MESSAGE_STATUS_PENDING:
                // The carrier has not billed yet.
                _callbacks.onPurchasePending(sku, _purchasingPayload, ResponseOrigin.PURCHASE_REQUEST);
                break;
            // Any other status throws with its number in the message, and the catch reports it as
            // a failure.
            default:
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Payment not billed, status %d", response.getBillingStatus()));
            }
        } catch (Exception e) {
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    /**
     * Only managed items stay owned; Fortumo tells which of them are paid.
     */
    @Override
    public void queryOwnedItems() {
        try {
            // Fortumo's status check needs an activity; an exception in any item's check fails the
            // whole query rather than going to the errors list.
            Activity activity = _platformEnvironment.getCurrentActivity();
            List<Receipt> receipts = new ArrayList<Receipt>();
            for (FortumoItemInfo itemInfo : _itemInfoMap.values()) {
                // Unmanaged items are never returned, since they are bought as consumables; the
                // receipts carry only SKU and type, with no token, payload or data.
                if (itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED
                        && MpUtils.getNonConsumablePaymentStatus(activity, itemInfo.getServiceId(),
                                itemInfo.getInApplicationSecret(), getProductName(itemInfo)) == MpUtils.MESSAGE_STATUS_BILLED) {
                    Receipt receipt = new Receipt();
                    receipt.setSku(itemInfo.getSku());
                    receipt.setType(InAppPurchaseType.INAPPPURCHASE_MANAGED);
                    receipts.add(receipt);
                }
            }
            // The error list is always empty here.
            _callbacks.onQueryOwnedItemsSuccessful(receipts, new ArrayList<Throwable>());
        } catch (Exception e) {
            _callbacks.onQueryOwnedItemsFailed(e);
        }
    }

    /**
     * Describes the configured items among skus; Fortumo shows the price on its payment screen.
     */
    @Override
    public void queryStoreItems(List<String> skus) {
        try {
            checkNotNull(skus, "skus == null");
            List<ItemDescription> items = new ArrayList<ItemDescription>();
            // Requested SKUs that are not configured are skipped, so fewer items than SKUs can
            // come back, while the full requested list is still reported.
            for (String sku : skus) {
                FortumoItemInfo itemInfo = _itemInfoMap.get(sku);
                if (itemInfo != null) {
                    // The product name serves as title and the display string as description; the
                    // price is null.
                    items.add(new ItemDescription(sku, getProductName(itemInfo), itemInfo.getDisplayString(),
                            itemInfo.getType(), null));
                }
            }
            _callbacks.onQueryStoreItemsSuccessful(skus, items);
        } catch (Exception e) {
            _callbacks.onQueryStoreItemsFailed(e);
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        try {
            // An unknown SKU throws before the screen opens and reaches onPurchaseFailed.
            FortumoItemInfo itemInfo = getItemInfo(sku);
            Activity activity = _platformEnvironment.getCurrentActivity();
            // setConsumable is true only for INAPPPURCHASE_UNMANAGED, so managed items are bought
            // as non-consumables that queryOwnedItems can later find by product name.
            PaymentRequest request = new PaymentRequest.PaymentRequestBuilder()
                    .setService(itemInfo.getServiceId(), itemInfo.getInApplicationSecret())
                    .setProductName(getProductName(itemInfo))
                    .setDisplayString(itemInfo.getDisplayString())
                    .setConsumable(itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_UNMANAGED)
                    .setIcon(itemInfo.getIconId())
                    .build();
            // Set before the screen opens, because onActivityResult reports against it.
            _purchasingSku = sku;
            _purchasingPayload = developerPayload;
            activity.startActivityForResult(request.toIntent(activity), PAYMENT_REQUEST_CODE);
        } catch (Exception e) {
            // Cleared in case startActivityForResult threw after the SKU was set, so a later
            // result is not matched to this request.
            _purchasingSku = null;
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    @Override
    public void validateSkus(List<String> skus) {
        // Unlike queryStoreItems, unknown SKUs are an error thrown to the caller that names them
        // all; unknown a and b give "Unknown SKUs: a, b".
        checkNotNull(skus, "skus == null");
        List<String> unknownSkus = new ArrayList<String>();
        for (String sku : skus) {
            if (!_itemInfoMap.containsKey(sku)) {
                unknownSkus.add(sku);
            }
        }
        if (!unknownSkus.isEmpty()) {
            throw new IllegalStateException("Unknown SKUs: " + Joiner.on(", ").join(unknownSkus));
        }
    }
}
