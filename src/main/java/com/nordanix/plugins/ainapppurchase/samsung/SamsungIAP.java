/*
 * Adapts Samsung's IAP helper to the plugin's AInAppPurchase interface, translating between caller
 * SKUs and Samsung item IDs through two maps built once in the constructor. init must run first:
 * it obtains the helper from the current activity, and destroy and both request methods
 * dereference that helper. queryStoreItems and requestPurchase each take a one-permit semaphore
 * and store the pending SKUs in a field. The matching listener (onGetItem or onPayment) reads and
 * clears that field, reports the outcome through the callbacks object and releases the permit, so
 * at most one query and one purchase are in flight. Exceptions inside these request paths are
 * reported through the failure callbacks instead of reaching the caller.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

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
import com.google.common.base.Objects;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SamsungIAP implements AInAppPurchase, OnGetInboxListener, OnGetItemListener, OnPaymentListener {

    private static final XLogger _log = XLoggerFactory.getXLogger(SamsungIAP.class);
    private final AInAppPurchasePlatformEnvironment _platformEnvironment;
    private final AInAppPurchaseCallbacks _callbacks;
    private final String _iapGroupId;
    /**
     * Keyed by SKU; used by getItemId when starting a purchase and by validateSkus.
     */
    private final Map<String, SamsungItemInfo> _itemInfoMap;
    /**
     * Keyed by Samsung item ID; used to map store responses back to the configured SKU and type.
     */
    private final Map<String, SamsungItemInfo> _idToItemMap;
    private final SamsungIapMode _iapMode;
    /**
     * Null until init runs.
     */
    private SamsungIapHelper _iapHelper;
    /**
     * One permit, taken in requestPurchase and given back either in onPayment's finally or when
     * starting the payment throws.
     */
    private final Semaphore _requestPurchaseSemaphore;
    /**
     * One permit, taken in queryStoreItems and given back either in onGetItem's finally or when
     * starting the query throws.
     */
    private final Semaphore _queryStoreItemsSemaphore;
    /**
     * SKUs of the pending query; onGetItem reads them and sets the field back to null.
     */
    private Collection<String> _queryStoreItemsSkus;
    /**
     * SKU of the pending purchase; onPayment compares it with the SKU of the item actually paid
     * for.
     */
    private String _purchasingSku;

    public SamsungIAP(
            AInAppPurchasePlatformEnvironment platformEnvironment,
            AInAppPurchaseCallbacks callbacks,
            String iapGroupId,
            List<SamsungItemInfo> itemInfoList,
            SamsungIapMode iapMode
            ) {
        _log.entry(platformEnvironment, callbacks, iapGroupId, itemInfoList, iapMode);
        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = checkNotNull(callbacks, "callbacks == null");
        checkNotNull(itemInfoList, "itemInfoList == null");
        _iapGroupId = iapGroupId;
        _iapMode = iapMode;

        _itemInfoMap = new HashMap<String, SamsungItemInfo>();
        _idToItemMap = new HashMap<String, SamsungItemInfo>();
        // If two entries share a SKU or an item ID, the later entry replaces the earlier one in
        // that map.
        for (SamsungItemInfo itemInfo : itemInfoList) {
            _itemInfoMap.put(itemInfo.getSku(), itemInfo);
            _idToItemMap.put(itemInfo.getItemId(), itemInfo);
        }

        _requestPurchaseSemaphore = new Semaphore(1);
        _queryStoreItemsSemaphore = new Semaphore(1);
    }

    /**
     * Throws IllegalArgumentException for an unconfigured ID; onPayment's catch turns that into
     * onPurchaseFailed.
     */
    private SamsungItemInfo findItemById(String itemId) {
        SamsungItemInfo itemInfo = _idToItemMap.get(itemId);
        if (itemInfo == null) {
            throw new IllegalArgumentException(String.format("Unknown item ID '%s'", itemId));
        }
        return itemInfo;
    }

    private String getItemId(String sku) {
        SamsungItemInfo itemInfo = _itemInfoMap.get(sku);
        if (itemInfo == null) {
            throw new IllegalArgumentException(String.format("Unknown sku '%s'", sku));
        }
        return itemInfo.getItemId();
    }

    @Override
    public void confirm(String receipt, String transactionId, InAppPurchaseType type) {
    }

    @Override
    public void destroy() {
        _iapHelper.removeAllListener();
        _iapHelper.dispose();
    }

    @Override
    public String getUserId() {
        return null;
    }

    public XLogger getXLogger() {
        return _log;
    }

    @Override
    public void init() {
        // onConnected is called straight after the helper is obtained, without waiting for any
        // store response.
        _iapHelper = SamsungIapHelper.getInstance(_platformEnvironment.getCurrentActivity(), _iapMode.toInt());
        _callbacks.onConnected();
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        final boolean ret;
        // Any capability not listed here throws instead of returning false.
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
    }

    @Override
    public void onGetItem(ErrorVo error, ArrayList<ItemVo> itemList) {
        // The field is read and cleared before the try, so it is reset even when processing fails.
        Collection<String> queryStoreItemsSkus = _queryStoreItemsSkus;
        _queryStoreItemsSkus = null;
        try {
            checkNotNull(error, "errorVo == null");
            // Error code 0 means success
            checkArgument(error.getErrorCode() != 0 || itemList != null, "itemList can't be null if request is successful");
            switch (error.getErrorCode()) {
            case 0:
            {
                List<ItemDescription> itemDescriptions = new ArrayList<ItemDescription>();
                // An item is described only if its ID is configured and its SKU was requested. For
                // example, with a request of {a, b} and returned items for a and an unconfigured
                // ID, only a gets a description.
                for (ItemVo itemVo : itemList) {
                    if (itemVo == null) {
                        continue;
                    }
                    SamsungItemInfo itemInfo = _idToItemMap.get(itemVo.getItemId());
                    if (itemInfo == null) {
                        continue;
                    }
                    String sku = itemInfo.getSku();
                    if (queryStoreItemsSkus.contains(sku)) {
                        ItemDescription itemDescription = new ItemDescription(
                                sku,
                                itemVo.getItemName(),
                                itemVo.getItemDesc(),
                                itemInfo.getType(),
                                itemVo.getItemPriceString()
                        );
                        itemDescriptions.add(itemDescription);
                    }
                }
                // The first argument is every requested SKU, including those that got no
                // description.
                _callbacks.onQueryStoreItemsSuccessful(new ArrayList<String>(queryStoreItemsSkus), itemDescriptions);
                break;
            }
            default:
            {
                // Builds a message such as "<error string>, code=<code>, extra='<extra string>'".
                String exceptionMessage = String.format(
                        Locale.ENGLISH,
                        "%s, code=%d, extra='%s'",
                        error.getErrorString(),
                        error.getErrorCode(),
                        error.getExtraString()
                        );
                Exception exception = new Exception(exceptionMessage);
                _callbacks.onQueryStoreItemsFailed(exception);
                break;
            }
            }
        } catch (Exception e) {
            // Also catches an exception thrown by onQueryStoreItemsSuccessful itself, which then
            // leads to a failure callback as well.
            _callbacks.onQueryStoreItemsFailed(e);
        } finally {
            // Released on every path, so the next queryStoreItems can acquire the permit.
            _queryStoreItemsSemaphore.release();
        }
    }

    @Override
    public void onGetItemInbox(ErrorVo error, ArrayList<InboxVo> itemList) {
        // Only logs the inbox items; no semaphore or callback is involved.
        _log.entry(error.dump(), itemList);
        if (itemList != null) {
            for (InboxVo inboxItem : itemList) {
                _log.debug(inboxItem.dump());
            }
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Read and cleared before the try, so a stale SKU is never used for the next payment
        // result.
        String sku = _purchasingSku;
        _purchasingSku = null;
        try {
            checkNotNull(errorVo, "errorVo == null");
            // Error code 0 means success, 1 means cancelled by the user
            checkArgument(errorVo.getErrorCode() != 0 || purchaseVo != null, "purchaseVo can't be null if IAP is successful");
            switch (errorVo.getErrorCode()) {
            case 0:
            {
                // Throws for an item ID that is not configured; the catch below reports it as a
                // purchase failure.
                SamsungItemInfo itemInfo = findItemById(purchaseVo.getItemId());
                String itemSku = itemInfo.getSku();
                // A payment for a different item than the one requested becomes onPurchaseFailed
                // instead of a success.
                checkState(Objects.equal(sku, itemSku), String.format("Expected sku '%s', got '%s'", sku, itemSku));
                Receipt receipt = new Receipt();
                receipt.setToken(purchaseVo.getPurchaseId());
                receipt.setSku(itemSku);
                receipt.setData(purchaseVo.getJsonString());
                // Each successful payment is reported as a quantity of one.
                receipt.setAmount(1);
                receipt.setType(itemInfo.getType());
                _callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
                break;
            }
            case 1:
                _callbacks.onPurchaseCancelled(sku);
                break;
            default:
            {
                String exceptionMessage = String.format(
                        Locale.ENGLISH,
                        "%s, code=%d, extra='%s'",
                        errorVo.getErrorString(),
                        errorVo.getErrorCode(),
                        errorVo.getExtraString()
                        );
                Exception exception = new Exception(exceptionMessage);
                _callbacks.onPurchaseFailed(exception, null, sku, ResponseOrigin.PURCHASE_REQUEST);
                break;
            }
            }
        } catch (Exception e) {
            // Covers both failed checks and exceptions thrown by the success or cancel callbacks.
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } finally {
            _requestPurchaseSemaphore.release();
        }
    }

    @Override
    public void queryOwnedItems() {
        try {
            // The failure goes to onQueryOwnedItemsFailed rather than being thrown to the caller.
            throw new UnsupportedOperationException("Not implemented");
        } catch (Exception e) {
            _callbacks.onQueryOwnedItemsFailed(e);
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // tryAcquire does not block: a second concurrent call fails at once through the callback,
        // while the first call continues.
        if (!_queryStoreItemsSemaphore.tryAcquire()) {
            IllegalStateException reason = new IllegalStateException("There can be only one ongoing queryStoreItems() at a time");
            _callbacks.onQueryStoreItemsFailed(reason);
        } else {
            try {
                checkNotNull(skus, "skus == null");
                // Copied into a HashSet so that later changes to the caller's list do not affect
                // the pending query, duplicates collapse, and contains in onGetItem is a hash
                // lookup.
                _queryStoreItemsSkus = new HashSet<String>(skus);
                // Passing this as the listener routes the result to onGetItem.
                _iapHelper.getItemList(
                        _iapGroupId,
                        1,
                        1000,
                        "10",
                        _iapMode.toInt(),
                        this
                );
            } catch (Exception e) {
                // Released here so that a failure while starting the request does not leave the
                // permit held.
                _queryStoreItemsSemaphore.release();
                _callbacks.onQueryStoreItemsFailed(e);
            }
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType iapType, String developerPayload) {
        if (!_requestPurchaseSemaphore.tryAcquire()) {
            IllegalStateException reason = new IllegalStateException("There can be only one ongoing requestPurchase() at a time");
            _callbacks.onPurchaseFailed(reason, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } else {
            try {
                // Stored before the lookup so that onPayment can compare it with the paid item and
                // report it.
                _purchasingSku = sku;
                String itemId = getItemId(sku);
                // Passing this as the listener routes the result to onPayment.
                _iapHelper.startPayment(_iapGroupId, itemId, true, this);
            } catch (Exception e) {
                _requestPurchaseSemaphore.release();
                _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
            }
        }
    }

    @Override
    public void validateSkus(List<String> skus) {
        // Unlike the request methods, this reports problems by throwing. For example, skus [a, x,
        // y] with only a configured throws "Unknown SKUs: x, y".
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
