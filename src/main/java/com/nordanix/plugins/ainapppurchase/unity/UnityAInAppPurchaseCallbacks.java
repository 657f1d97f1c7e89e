/*
 * Forwards purchase-library events to Unity by sending a named message to one game object, using a
 * fixed method name per event. Multi-value payloads are pipe-joined strings with nulls written as
 * empty fields. Successful store-item queries also fill a SKU-keyed cache that Unity-side code can
 * read back through getItem. Receipts always travel as the same eight fields in the same order,
 * with the origin sent as its enum ordinal.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.common.ReceiptRejectedException;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityAInAppPurchaseCallbacks extends AInAppPurchaseCallbacks {
    private final XLogger _log = XLoggerFactory.getXLogger(getClass());
    private final String _gameObject;
    /**
     * Filled only by onQueryStoreItemsSuccessful; a later query replaces entries with the same
     * SKU, and nothing is ever removed.
     */
    private final Map<String, ItemDescription> _items;

    public UnityAInAppPurchaseCallbacks(String gameObject) {
        _gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
        _items = new HashMap<String, ItemDescription>();
    }

    /**
     * Example: join("a", null, 3) gives "a||3", so a null field keeps its position as an empty
     * slot.
     */
    private static Joiner getArgumentJoiner() {
        return Joiner.on("|").useForNull("");
    }

    private void sendToUnity(String method, String message) {
        _log.debug("UnitySendMessage {}: {}", method, message);
        // A null message is sent as an empty string, as onConnected does.
        UnityPlayer.UnitySendMessage(_gameObject, method, Strings.nullToEmpty(message));
    }

    /**
     * Field order is token, sku, payload, data, signature, type as int, amount, origin ordinal;
     * the receiving side must split in exactly this order.
     */
    private static String serializeReceipt(Receipt receipt, ResponseOrigin origin) {
        return getArgumentJoiner().join(
                receipt.getToken(),
                receipt.getSku(),
                receipt.getDeveloperPayload(),
                receipt.getData(),
                receipt.getSignature(),
                receipt.getType().toInt(),
                receipt.getAmount(),
                origin.ordinal());
    }

    public ItemDescription getItem(final String sku) {
        return _items.get(sku);
    }
    
    /////////////////////////////////////////////////////////////////////
    // AInAppPurchase events
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected() {
        sendToUnity("OnInAppPurchaseConnected", null);
    }

    @Override
    public void onFailed(Throwable e) {
        _log.warn("onFailed", e);
        // If the exception has no message, Unity receives an empty string.
        sendToUnity("OnInAppPurchaseFailed", e.getMessage());
    }

    /////////////////////////////////////////////////////////////////////
    // AInAppPurchase - query
    /////////////////////////////////////////////////////////////////////
    
    @Override
    public void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> foundItems) {
        for (ItemDescription item : foundItems) {
            _items.put(item.getSku(), item);
        }
        // Sends the SKUs that were requested, not the ones found; for example, ["a","b"] becomes
        // "a|b".
        sendToUnity("OnInAppPurchaseQueryStoreItemsSuccessful", getArgumentJoiner().join(requestedSkus));
    }

    @Override
    public void onQueryStoreItemsFailed(Throwable e) {
        _log.warn("onQueryStoreItemsFailed", e);
        sendToUnity("OnInAppPurchaseQueryStoreItemsFailed", e.getMessage());
    }

    @Override
    public void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> errors) {
        // Per-item errors are only logged; each receipt goes out as its own message, so an empty
        // list sends nothing at all.
        for (Throwable t : errors) {
            _log.warn("onQueryOwnedItemsSuccessful", t);
        }
        for (Receipt receipt : receipts) {
            sendToUnity("OnInAppPurchaseQueryOwnedItemsSuccessful",
                    serializeReceipt(receipt, ResponseOrigin.OWNED_ITEMS_QUERY));
        }
    }

    @Override
    public void onQueryOwnedItemsFailed(Throwable e) {
        // Only logged; Unity gets no message for this failure.
        _log.warn("onQueryOwnedItemsFailed", e);
    }

    /////////////////////////////////////////////////////////////////////
    // AInAppPurchase - purchase
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onPurchasePending(String sku, String payload, ResponseOrigin origin) {
        sendToUnity("OnInAppPurchasePurchasePending", getArgumentJoiner().join(sku, payload, origin.ordinal()));
    }

    @Override
    public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
        sendToUnity("OnInAppPurchasePurchaseSuccessful", serializeReceipt(receipt, origin));
    }

    @Override
    public void onPurchaseFailed(final Throwable e, final String sku, final String payload, final ResponseOrigin origin) {
        final String msg = String.format("onPurchaseFailed '%s', '%s', %s", sku, payload, origin);
        _log.warn(msg, e);

        // A rejected receipt is reported with its full receipt fields under a separate method
        // instead of as error text.
        if (e instanceof ReceiptRejectedException) {
            sendToUnity("OnInAppPurchasePurchaseRejected",
                    serializeReceipt(((ReceiptRejectedException) e).getReceipt(), origin));
        } else {
            // The payload is message, sku, payload and origin ordinal; a null message becomes an
            // empty first field.
            sendToUnity("OnInAppPurchasePurchaseFailed",
                getArgumentJoiner().join(e.getMessage(), sku, payload, origin.ordinal()));
        }
    }

    @Override
    public void onPurchaseCancelled(String sku) {
        sendToUnity("OnInAppPurchasePurchaseCancelled", Strings.nullToEmpty(sku));
    }
}
