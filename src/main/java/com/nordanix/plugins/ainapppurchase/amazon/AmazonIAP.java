/*
 * Turns AInAppPurchase calls into Amazon PurchasingService requests, and turns the SDK's listener
 * answers back into AInAppPurchaseCallbacks. init registers this object as the listener and asks
 * for the user. The user id from that answer is copied into every later receipt, so receipts built
 * before it arrives carry null data. Each request stores what its answer will need, and the
 * matching response method reads and clears it. Types pass through MiscUtils.adjustTypes, so plain
 * in-app items become managed or unmanaged by the build properties.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Adapts the Amazon IAP SDK to AInAppPurchase. The SDK answers each request later through this
 * listener. One store-item query, one purchase and one owned-items query are followed at a time;
 * a new request replaces the pending one of its kind.
 */
public class AmazonIAP implements AInAppPurchase, PurchasingListener {

    private static final XLogger _log = XLoggerFactory.getXLogger(AmazonIAP.class);
    private final AInAppPurchasePlatformEnvironment _platformEnvironment;
    private final AInAppPurchaseCallbacks _callbacks;
    private String _userId;
    /**
     * SKUs of the pending store-item query, returned unchanged to onQueryStoreItemsSuccessful as
     * the requested list; null when no query is pending.
     */
    private List<String> _queryStoreItemsSkus;
    /**
     * SKU of the pending purchase; onPurchaseResponse compares the receipt against it and then
     * clears it.
     */
    private String _purchasingSku;
    private InAppPurchaseType _purchasingType;
    /**
     * Collects the receipts of every page of an owned-items query until the last one.
     */
    private List<Receipt> _ownedReceipts;

    /**
     * Only stores its collaborators and does not contact the Appstore before init; a null argument
     * throws NullPointerException.
     */
    public AmazonIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks) {
        _log.entry(platformEnvironment, callbacks);
        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = checkNotNull(callbacks, "callbacks == null");
    }

    /**
     * The receipt id and the user id are what Amazon's receipt verification takes, so they go to
     * the token and the data.
     */
    private Receipt toReceipt(com.amazon.device.iap.model.Receipt amazonReceipt, InAppPurchaseType type) {
        Receipt receipt = new Receipt();
        receipt.setToken(amazonReceipt.getReceiptId());
        receipt.setSku(amazonReceipt.getSku());
        receipt.setData(_userId);
        // adjustTypes works on lists, so the one SKU and type are wrapped and the single result is
        // taken; an INAPPPURCHASE SKU listed as managed becomes INAPPPURCHASE_MANAGED, any other
        // becomes INAPPPURCHASE_UNMANAGED.
        receipt.setType(MiscUtils.adjustTypes(_platformEnvironment.getBuildProperties(),
                Collections.singletonList(amazonReceipt.getSku()), Collections.singletonList(type)).get(0));
        return receipt;
    }

    /**
     * Tells the Appstore that the purchase with the receipt id has been delivered.
     */
    @Override
    public void confirm(String userId, String receiptId, InAppPurchaseType type) {
        // Only the receipt id is used: it is reported FULFILLED for every type.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }

    @Override
    public void destroy() {
        // The SDK has nothing to release.
    }

    @Override
    public String getUserId() {
        return _userId;
    }

    public XLogger getXLogger() {
        return _log;
    }

    /**
     * Connected once the Appstore has answered with its user.
     */
    @Override
    public void init() {
        try {
            // The listener is registered before getUserData because the answer arrives through
            // onUserDataResponse; a missing activity or an SDK error goes to onFailed.
            PurchasingService.registerListener(_platformEnvironment.getCurrentActivity().getApplicationContext(), this);
            PurchasingService.getUserData();
        } catch (Exception e) {
            _callbacks.onFailed(e);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        final boolean ret;
        // All three capabilities have a case, so the default branch throws only for a constant
        // added later without one.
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
        // The Appstore answers through the listener.
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // The SKUs are taken and cleared before the status check, so a failed answer also ends the
        // pending query.
        List<String> skus = _queryStoreItemsSkus;
        _queryStoreItemsSkus = null;
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            _callbacks.onQueryStoreItemsFailed(
                    new IllegalStateException("getProductData failed: " + response.getRequestStatus()));
            return;
        }
        // Only SKUs the Appstore knows come back, so there can be fewer items than requested SKUs;
        // asking for a, b and c when only b exists gives one item, while all three are still
        // reported as requested.
        List<String> foundSkus = new ArrayList<String>(response.getProductData().keySet());
        // Every found SKU starts as INAPPPURCHASE and is settled by adjustTypes; types stays
        // parallel to foundSkus, so types.get(i) belongs to product i.
        List<InAppPurchaseType> types = MiscUtils.adjustTypes(_platformEnvironment.getBuildProperties(), foundSkus,
                Collections.nCopies(foundSkus.size(), InAppPurchaseType.INAPPPURCHASE));
        List<ItemDescription> items = new ArrayList<ItemDescription>();
        for (int i = 0; i < foundSkus.size(); i++) {
            Product product = response.getProductData().get(foundSkus.get(i));
            items.add(new ItemDescription(product.getSku(), product.getTitle(), product.getDescription(), types.get(i),
                    product.getPrice()));
        }
        _callbacks.onQueryStoreItemsSuccessful(skus, items);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The pending SKU is read and cleared first, so the purchase ends whether the checks below
        // pass or throw.
        String sku = _purchasingSku;
        _purchasingSku = null;
        try {
            // Any status other than SUCCESSFUL throws and the catch reports it as a failure; this
            // class never calls onPurchaseCancelled.
            checkState(response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL,
                    "Purchase of '%s' %s", sku, response.getRequestStatus());
            com.amazon.device.iap.model.Receipt receipt = response.getReceipt();
            // Only a receipt for the SKU asked for, not cancelled, is a purchase.
            checkState(receipt != null && !receipt.isCanceled() && Objects.equal(sku, receipt.getSku()),
                    "Expected a receipt for sku '%s'", sku);
            // A receipt from a purchase gets the type the caller gave to requestPurchase, adjusted
            // by the build properties.
            _callbacks.onPurchaseSuccessful(toReceipt(receipt, _purchasingType), ResponseOrigin.PURCHASE_REQUEST);
        } catch (Exception e) {
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed page drops the receipts gathered from earlier pages and fails the whole query.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            _ownedReceipts = null;
            _callbacks.onQueryOwnedItemsFailed(
                    new IllegalStateException("getPurchaseUpdates failed: " + response.getRequestStatus()));
            return;
        }
        // Cancelled receipts are skipped; each kept one starts as plain INAPPPURCHASE and is then
        // adjusted.
        for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                _ownedReceipts.add(toReceipt(receipt, InAppPurchaseType.INAPPPURCHASE));
            }
        }
        // Further pages are asked for with false, so the SDK continues after the page just read,
        // and the receipts keep collecting until the last page.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        } else {
            List<Receipt> receipts = _ownedReceipts;
            _ownedReceipts = null;
            // No verification happens here, so the error list is always empty.
            _callbacks.onQueryOwnedItemsSuccessful(receipts, new ArrayList<Throwable>());
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            // The user id serves getUserId and the data of every later receipt.
            _userId = response.getUserData().getUserId();
            _callbacks.onConnected();
        } else {
            _callbacks.onFailed(new IllegalStateException("getUserData failed: " + response.getRequestStatus()));
        }
    }

    @Override
    public void queryOwnedItems() {
        // Starts the empty list that each page handled in onPurchaseUpdatesResponse adds to.
        _ownedReceipts = new ArrayList<Receipt>();
        // true: from the first receipt on, not only the ones since the last query.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        try {
            // checkNotNull throws inside the try, so a null list reaches onQueryStoreItemsFailed
            // rather than the caller.
            _queryStoreItemsSkus = checkNotNull(skus, "skus == null");
            // The SDK takes a set, so a duplicate SKU is asked for once, while the stored list
            // keeps the SKUs as given.
            PurchasingService.getProductData(new HashSet<String>(skus));
        } catch (Exception e) {
            _callbacks.onQueryStoreItemsFailed(e);
        }
    }

    @Override
    public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
        // The SKU and type are stored before the request, because the answer can only be matched
        // back through these fields.
        _purchasingSku = sku;
        _purchasingType = type;
        PurchasingService.purchase(sku);
    }

    /**
     * The Appstore holds the catalogue; nothing is configured here to check the SKUs against.
     */
    @Override
    public void validateSkus(List<String> skus) {
        // Only a null list is rejected, with NullPointerException to the caller; any SKU passes.
        checkNotNull(skus, "skus == null");
    }
}
