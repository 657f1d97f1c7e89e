/*
 * Adapts the IapPlugin store library to the AInAppPurchase interface, translating between app SKUs
 * and store product ids through two maps built once in the constructor. Each store operation pairs
 * a RequestTask.Requester, which formats the command string and sends it through impl, with a
 * ResultHandler that gathers onResult data and reports to the callbacks from onDone or onError.
 * Ownership is tracked locally in ownedItems (SKU to token) through synchronized helpers:
 * purchases store the store's token, owned-item queries generate placeholder tokens, and confirm
 * removes the entry. Every request goes through impl, which only init assigns and destroy clears.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase._amiscutils.AndroidUtils;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.common.ResultHandler;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * All outgoing calls reach the caller through the AInAppPurchaseCallbacks passed in, never as
 * return values, except for the argument checks that throw.
 */
public class TStoreIAP implements AInAppPurchase {
    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private final AInAppPurchaseCallbacks callbacks;
    private final AInAppPurchasePlatformEnvironment platformEnvironment;
    /**
     * Inverse of skuToIdMapping, used to turn product ids in store responses back into SKUs; ids
     * missing here are logged and skipped by the handlers.
     */
    private final Map<String, String> idToSkuMapping;
    private final Map<String, String> skuToIdMapping;
    /**
     * SKU to purchase token; the mere presence of a key is what makes requestPurchase refuse a
     * second purchase of that SKU.
     */
    private final Map<String, String> ownedItems;
    private final boolean development;
    private final String appKey;
    /**
     * Assigned on the UI thread in init and set back to null by destroy; the requesters
     * dereference it directly.
     */
    private IapPlugin impl;
    /**
     * Counter behind the FAKE_ tokens; it starts at 0 and only changes inside the synchronized
     * generateToken.
     */
    private int currentToken;


    public TStoreIAP(AInAppPurchasePlatformEnvironment platformEnvironment, AInAppPurchaseCallbacks callbacks, String appKey, Map<String, String> skuToIdMapping, boolean development) {
        Preconditions.checkNotNull(appKey, "appKey == null");
        this.platformEnvironment = platformEnvironment;
        this.callbacks = callbacks;
        // The mapping is copied so later changes to the caller's map do not affect lookups here.
        this.skuToIdMapping = new HashMap<String, String>(skuToIdMapping);
        // If two SKUs share one id, the inverse keeps whichever entry the HashMap iteration visits
        // last, so only one of them can be resolved from responses.
        this.idToSkuMapping = invertMap(this.skuToIdMapping);
        this.ownedItems = new HashMap<String, String>();
        this.appKey = appKey;
        this.development = development;
    }

    /**
     * Dropping the entry is what lets the same SKU be purchased again.
     */
    private synchronized void consumeItem(String sku) {
        ownedItems.remove(sku);
    }

    /**
     * Keeps the order of the input and drops unknown SKUs, e.g. ["a", "x", "b"] with no mapping
     * for "x" yields the ids of "a" and "b" only.
     */
    private List<String> convertSKUsToIds(List<String> skus) {
        List<String> ids = new ArrayList<String>();

        for (String sku : skus) {
            final String id = skuToIdMapping.get(sku);

            if (id == null) {
                log.warn("Unknown SKU \"{}\" - ignore", sku);
            } else {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Reuses an existing token so repeated owned-item queries report a stable value; otherwise the
     * first new SKU gets "FAKE_0", the next "FAKE_1", and the SKU is recorded as owned.
     */
    private synchronized String generateToken(String sku) {
        String token = ownedItems.get(sku);

        if (token == null) {
            token = String.format(Locale.ENGLISH, "FAKE_%d", currentToken);
            currentToken += 1;

            ownedItems.put(sku, token);
        }

        return token;
    }

    private synchronized boolean hasItem(String sku) {
        return ownedItems.containsKey(sku);
    }

    private static Map<String, String> invertMap(final Map<String, String> mapping) {
        final Map<String, String> result = new HashMap<String, String>();

        for (Map.Entry<String, String> e : mapping.entrySet()) {
            result.put(e.getValue(), e.getKey());
        }

        return result;
    }

    /**
     * Overwrites any earlier token for the SKU and returns the given token so the caller can use
     * it inline.
     */
    private synchronized String setToken(String sku, String token) {
        ownedItems.put(sku, token);
        return token;
    }

    @Override
    public void confirm(String token, String sku, InAppPurchaseType type) {
        // Only unmanaged (consumable) purchases are sent to the store for consumption; any other
        // type leaves the local ownership entry untouched.
        if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            log.debug("Item {} is not consumable - ignore", sku);
            return;
        }

        final String id = skuToIdMapping.get(sku);

        if (id == null) {
            log.warn("Failed to map SKU \"{}\" to Id - ignore", sku);
            return;
        }

        List<String> ids = new ArrayList<String>();
        ids.add(id);

        final RequestTask.Requester requester = new RequestTask.Requester() {
            @Override
            public String buildRequest(List<String> productIds) {
                return RequestUtils.buildRequest(appKey, "change_product_properties", "subtract_points", productIds);
            }

            @Override
            public Bundle sendRequest(String command, final IapPlugin.RequestCallback callback) {
                return impl.sendCommandRequest(command, callback);
            }
        };
        // The local ownership entry is removed in the handler's onDone, not here, so it stays
        // until the task finishes.
        final ResultHandler<JSONResponse> handler = new ConsumeHandler(sku);
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.confirm");
        task.addProducts(ids);
        task.run();
    }

    @Override
    public void destroy() {
        // The null check lets destroy run more than once, including from init's failure path
        // before impl was ever assigned.
        if (impl != null) {
            impl.exit();
            impl = null;
        }
    }

    @Override
    public String getUserId() {
        return null;
    }

    public XLogger getXLogger() {
        return log;
    }

    @Override
    public void init() {
        try {
            // The blocking call means impl is assigned and onConnected has fired before init
            // returns; any exception that escapes is reported through onFailed and the plugin is
            // torn down.
            AndroidUtils.runOnUIThreadBlocking(new Runnable() {
                @Override
                public void run() {
                    Activity activity = platformEnvironment.getCurrentActivity();
                    impl = IapPlugin.getPlugin(activity, development ? "development" : "release");
                    callbacks.onConnected();
                }
            });
        } catch (Exception e) {
            callbacks.onFailed(e);
            destroy();
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        boolean retval;

        // USER_CAN_CHOOSE_AMOUNT and SUBSCRIPTIONS report false, QUERY_STORE_ITEMS reports true,
        // and any other capability throws instead of returning.
        switch (capability) {
            case USER_CAN_CHOOSE_AMOUNT:
            case SUBSCRIPTIONS: {
                retval = false;
            }
            break;
            case QUERY_STORE_ITEMS: {
                retval = true;
            }
            break;

            default: {
                throw new UnsupportedOperationException(String.format("Unsupported capability: %s", capability));
            }
        }

        return retval;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Nothing to do
    }

    @Override
    public void queryOwnedItems() {
        final RequestTask.Requester requester = new RequestTask.Requester() {
                @Override
                public String buildRequest(List<String> productIds) {
                    return RequestUtils.buildRequest(appKey, "request_purchase_history", productIds);
                }

                @Override
                public Bundle sendRequest(String command, final IapPlugin.RequestCallback callback) {
                    return impl.sendCommandRequest(command, callback);
                }
            };
        final ResultHandler<JSONResponse> handler = new QueryOwnedItemsHandler();
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryOwnedItems");
        // null is passed instead of an id list; the handler filters what comes back through
        // idToSkuMapping.
        task.addProducts(null);
        task.run();
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        // Unknown SKUs are dropped from the request, but the handler still gets the original list
        // and passes it unchanged to onQueryStoreItemsSuccessful.
        final List<String> ids = convertSKUsToIds(skus);
        final RequestTask.Requester requester = new RequestTask.Requester() {
            @Override
            public String buildRequest(List<String> productIds) {
                return RequestUtils.buildRequest(appKey, "request_product_info", productIds);
            }

            @Override
            public Bundle sendRequest(String command, final IapPlugin.RequestCallback callback) {
                return impl.sendCommandRequest(command, callback);
            }
        };
        final ResultHandler<JSONResponse> handler = new QueryStoreItemsHandler(skus);
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.queryStoreItems");
        final int batch = 40; // 40 ids per request

        // Each addProducts call gets one slice of ids, e.g. 95 ids give slices [0,40), [40,80) and
        // [80,95); with no known ids nothing is added and run still executes.
        for (int i = 0; i < ids.size(); i += batch) {
            task.addProducts(ids.subList(i, Math.min(i + batch, ids.size())));
        }

        task.run();
    }

    @Override
    public void requestPurchase(final String sku, InAppPurchaseType type, String payload) {
        // Checks run in order: subscriptions throw first, then an SKU already held in ownedItems,
        // then an SKU with no store id.
        if (type == InAppPurchaseType.SUBSCRIPTION) {
            throw new UnsupportedOperationException("Subscriptions are not supported");
        }

        // An owned unmanaged item must be confirmed, which clears the entry, before it can be
        // bought again.
        if (hasItem(sku)) {
            throw new IllegalStateException(String.format("Item '%s' already owned, If it's unmanaged, it must be confirmed first", sku));
        }

        final String id = skuToIdMapping.get(sku);

        if (id == null) {
            throw new IllegalStateException(String.format("Unknown SKU '%s", sku));
        }

        final RequestTask.Requester requester = new RequestTask.Requester() {
                @Override
                public String buildRequest(List<String> productIds) {
                    // Only the first id is used; exactly one id is added to the task below.
                    return String.format(Locale.ENGLISH, "appid=%s&product_id=%s&api_version=%d", appKey, productIds.get(0), 1);
                }

                @Override
                public Bundle sendRequest(String command, final IapPlugin.RequestCallback callback) {
                    // Purchases go through sendPaymentRequest, while every other operation here
                    // uses sendCommandRequest.
                    return impl.sendPaymentRequest(command, callback);
                }
            };
        final ResultHandler<JSONResponse> handler = new RequestPurchaseHandler(sku, type);
        final RequestTask task = new RequestTask(requester, handler, "TStoreIAP.requestPurchase");
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        task.addProducts(ids);
        task.run();
    }

    @Override
    public void validateSkus(List<String> skus) {
        Preconditions.checkNotNull(skus, "skus == null");

        List<String> badSkus = new ArrayList<String>();
        int i = 0;
        for (String sku : skus) {
            // i advances on every element, so the message names the position of the null element;
            // the message string is formatted even when the element is non-null.
            Preconditions.checkNotNull(sku, String.format("skus[%d] == null", i++));

            // Every SKU is checked before throwing, so the message lists each unknown one, e.g.
            // "Unknown SKUs: a, b".
            if (!skuToIdMapping.containsKey(sku)) {
                badSkus.add(sku);
            }
        }

        if (!badSkus.isEmpty()) {
            throw new IllegalStateException("Unknown SKUs: " + Joiner.on(", ").join(badSkus));
        }
    }

    /**
     * Failures are only logged, so the SKU stays in ownedItems and requestPurchase keeps refusing
     * it.
     */
    private class ConsumeHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;

        public ConsumeHandler(String sku) {
            Preconditions.checkNotNull(sku, "sku == null");

            this.sku = sku;
        }

        @Override
        public void onDone() {
            consumeItem(sku);
        }

        @Override
        public void onError(Throwable e) {
            log.error("confirm() failed", e);
        }

        @Override
        public void onResult(JSONResponse result) {
            // Nothing to do
        }
    }

    private class RequestPurchaseHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final String sku;
        private final InAppPurchaseType type;

        /**
         * adjustTypes works on parallel lists, so the single SKU and type are wrapped in
         * one-element lists and the first normalized type is kept.
         */
        public RequestPurchaseHandler(String sku, InAppPurchaseType type) {
            final List<String> skus = new ArrayList<String>();
            skus.add(sku);

            final List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();
            types.add(type);

            final List<InAppPurchaseType> normalizedTypes =
                    MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, types);

            this.sku = sku;
            this.type = normalizedTypes.get(0);
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof RequestFailedException) {
                final RequestFailedException ex = (RequestFailedException) e;
                final RequestContext ctx = ex.getContext();

                // Code "9100" is routed to onPurchaseCancelled instead of onPurchaseFailed; every
                // other failure, including one without a context, is reported as failed.
                if (ctx != null && Objects.equal(ctx.getErrorCode(), "9100")) {
                    // User cancelled
                    callbacks.onPurchaseCancelled(sku);
                    return;
                }
            }

            log.error("requestPurchase() failed", e);
            callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }

        @Override
        public void onResult(JSONResponse result) {
            final String payload = result.getResult().getReceipt();
            // Storing the store's token marks the SKU as owned, which blocks repurchase until
            // confirm consumes it.
            final String token = setToken(sku, result.getResult().getToken());

            Receipt receipt = new Receipt();
            receipt.setToken(token);
            receipt.setSku(sku);
            receipt.setData(payload);
            receipt.setType(type);

            callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    private class QueryStoreItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        private final List<ItemDescription> items;
        private final List<String> skus;

        public QueryStoreItemsHandler(List<String> skus) {
            this.skus = skus;
            this.items = new ArrayList<ItemDescription>();
        }

        @Override
        public void onDone() {
            callbacks.onQueryStoreItemsSuccessful(skus, items);
        }

        @Override
        public void onError(Throwable e) {
            log.error("queryStoreItems() failed", e);
            callbacks.onQueryStoreItemsFailed(e);
        }

        @Override
        public void onResult(JSONResponse result) {
            // Items accumulate over every result the task delivers and are reported once, in
            // onDone.
            for (JSONResponse.Product p : result.getResult().getProducts()) {
                final String sku = idToSkuMapping.get(p.getId());

                if (sku == null) {
                    log.warn("Unknown product ID {} - ignore", p.getId());
                    continue;
                }

                final String title = p.getName();
                final String kind = p.getKind();
                // The price is prefixed with the won sign and no separator, e.g. a price of 1000
                // becomes "₩1000".
                final String price = String.format(Locale.ENGLISH, "\u20a9%s", p.getPrice());
                InAppPurchaseType type = InAppPurchaseType.UNKNOWN;

                // Kinds other than "consumable" and "non-consumable" leave the type as UNKNOWN.
                if (kind.equals("consumable")) {
                    type = InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
                } else if (kind.equals("non-consumable")) {
                    type = InAppPurchaseType.INAPPPURCHASE_MANAGED;
                }

                final ItemDescription item = new ItemDescription(sku, title, null, type, price);
                items.add(item);
            }
        }
    }

    private class QueryOwnedItemsHandler implements ResultHandler<JSONResponse> {
        private final XLogger log = XLoggerFactory.getXLogger(getClass());
        /**
         * Products from every result are buffered here and only turned into receipts in onDone.
         */
        private final List<JSONResponse.Product> products;

        public QueryOwnedItemsHandler() {
            products = new ArrayList<JSONResponse.Product>();
        }

        @Override
        public void onDone() {
            List<String> skus = new ArrayList<String>();
            List<InAppPurchaseType> types = new ArrayList<InAppPurchaseType>();

            for (JSONResponse.Product p : products) {
                // Entries with validity 0 are not reported as owned.
                if (p.getValidity() == 0) {
                    continue;
                }

                final String sku = idToSkuMapping.get(p.getId());

                if (sku == null) {
                    log.warn("Unknown product ID: \"{}\" - ignore", p.getId());
                    continue;
                }

                skus.add(sku);
                final String kind = p.getKind();
                InAppPurchaseType type = InAppPurchaseType.UNKNOWN;

                // Both kinds map to the generic INAPPPURCHASE type and are left to adjustTypes to
                // refine, unlike the store query, which distinguishes managed from unmanaged.
                if (kind.equals("consumable") || kind.equals("non-consumable")) {
                    type = InAppPurchaseType.INAPPPURCHASE;
                }

                types.add(type);
            }

            // skus and types grow together in the loop above, so index i in normalizedTypes
            // matches skus.get(i).
            final List<InAppPurchaseType> normalizedTypes =
                    MiscUtils.adjustTypes(platformEnvironment.getBuildProperties(), skus, types);
            final int size = skus.size();
            final List<Receipt> ownedReceipts = new ArrayList<Receipt>();

            for (int i = 0; i < size; i++) {
                final String sku = skus.get(i);
                // A token saved by an earlier purchase is reused; otherwise a FAKE_ token is
                // generated and the SKU becomes owned locally, so requestPurchase will refuse it.
                final String token = generateToken(sku);

                Receipt receipt = new Receipt();
                receipt.setToken(token);
                receipt.setSku(sku);
                receipt.setType(normalizedTypes.get(i));

                ownedReceipts.add(receipt);
            }

            // An empty throwable list is passed because skipped products are only logged, not
            // reported as errors.
            callbacks.onQueryOwnedItemsSuccessful(ownedReceipts, new ArrayList<Throwable>());
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof RequestFailedException) {
                final RequestFailedException ex = (RequestFailedException) e;
                final RequestContext ctx = ex.getContext();

                if (ctx != null && Objects.equal(ctx.getErrorCode(), "3001")) {
                    // Reported as an empty list of owned items
                    callbacks.onQueryOwnedItemsSuccessful(new ArrayList<Receipt>(), new ArrayList<Throwable>());
                    return;
                }
            }

            // Apart from the code handled above, failures are only logged, and no callback reaches
            // the caller.
            log.error("queryOwnedItems() failed", e);
        }

        @Override
        public void onResult(JSONResponse result) {
            Collections.addAll(products, result.getResult().getProducts());
        }
    }
}
