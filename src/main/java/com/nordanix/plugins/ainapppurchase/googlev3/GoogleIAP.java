/*
 * Binds Google Play's billing service in init and, once onServiceConnected has checked in-app
 * support, calls it for item details, owned purchases, buy intents and consumption. Every method
 * that uses the service needs that connection, because getService throws without it. The failure
 * then goes to the method's failure callback, or to the log in confirm. Purchases from the buy
 * screen and from getPurchases both pass through verifyPurchase, which builds a receipt from the
 * purchase JSON and checks it. Plain in-app items are settled as managed or unmanaged by the build
 * properties, and confirm consumes only unmanaged ones.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.common.MiscUtils;
import com.nordanix.plugins.ainapppurchase.common.ReceiptRejectedException;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Adapts Google Play's In-app Billing v3 service to AInAppPurchase. A purchase opens the
 * service's buy intent, and its result arrives through onActivityResult. A purchase, bought or
 * owned, counts only when its signature verifies with the public key, it is purchased and it is
 * for the SKU it is reported for; otherwise it is rejected.
 */
public class GoogleIAP implements AInAppPurchase, ServiceConnection {

    private static final XLogger _log = XLoggerFactory.getXLogger(GoogleIAP.class);
    /**
     * The billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Marks the buy screen's result for onActivityResult; it differs from FortumoIAP's 10002.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    /**
     * Billing response codes that this class tells apart; every other code is treated as a
     * failure.
     */
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    /** getSkuDetails takes at most 20 SKUs per call. */
    private static final int SKU_DETAILS_BATCH = 20;
    private final AInAppPurchasePlatformEnvironment _platformEnvironment;
    private final AInAppPurchaseCallbacks _callbacks;
    /** Base64 X.509 RSA key of the app in the Play console. */
    private final String _publicKey;
    /**
     * Application context, set in init and cleared in destroy; its package name goes with every
     * service call.
     */
    private Context _context;
    /**
     * Set only after the checks in onServiceConnected pass, and cleared on disconnect or destroy;
     * while it is null, getService throws "Not connected".
     */
    private IInAppBillingService _service;
    /**
     * Set from the subs check in onServiceConnected; it decides isSupported(SUBSCRIPTIONS) and
     * whether queryOwnedItems also reads subscriptions.
     */
    private boolean _subscriptionsSupported;
    /**
     * Holds a value only while a purchase screen is open; onActivityResult takes it and clears it.
     */
    private String _purchasingSku;
    /**
     * Type passed to requestPurchase, used when verifyPurchase types the receipt.
     */
    private InAppPurchaseType _purchasingType;

    public GoogleIAP(
            AInAppPurchasePlatformEnvironment platformEnvironment,
            AInAppPurchaseCallbacks callbacks,
            String publicKey
            ) {
        _log.entry(platformEnvironment, callbacks, publicKey);
        _platformEnvironment = checkNotNull(platformEnvironment, "platformEnvironment == null");
        _callbacks = checkNotNull(callbacks, "callbacks == null");
        _publicKey = publicKey;
    }

    /**
     * Wraps one SKU for MiscUtils.adjustTypes; INAPPPURCHASE becomes INAPPPURCHASE_MANAGED for a
     * SKU the build properties list as managed and INAPPPURCHASE_UNMANAGED otherwise, while
     * SUBSCRIPTION stays.
     */
    private InAppPurchaseType adjustType(String sku, InAppPurchaseType type) {
        return MiscUtils.adjustTypes(_platformEnvironment.getBuildProperties(),
                Collections.singletonList(sku), Collections.singletonList(type)).get(0);
    }

    /**
     * Throws IllegalStateException naming the call and the code; a bundle without a code passes.
     */
    private static void checkResponse(Bundle bundle, String call) {
        int response = getResponseCode(bundle);
        checkState(response == RESPONSE_OK, "%s failed, response %s", call, response);
    }

    private static String getItemType(InAppPurchaseType type) {
        // Only SUBSCRIPTION maps to subs; every other type, managed or unmanaged included, is
        // bought as inapp.
        return type == InAppPurchaseType.SUBSCRIPTION ? "subs" : "inapp";
    }

    /**
     * The service leaves the code out when it is OK, and may send it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A null bundle also counts as OK; intValue covers a code sent as Integer or as Long.
        return code == null ? RESPONSE_OK : ((Number) code).intValue();
    }

    private IInAppBillingService getService() {
        // Throws IllegalStateException before onServiceConnected succeeds or after a disconnect;
        // each caller here catches it.
        checkState(_service != null, "Not connected");
        return _service;
    }

    /**
     * True only when signature is the Base64 SHA1withRSA signature of signedData under the
     * public key. An empty key or signature never verifies.
     */
    private boolean isSignatureValid(String signedData, String signature) {
        if (Strings.isNullOrEmpty(_publicKey) || Strings.isNullOrEmpty(signedData) || Strings.isNullOrEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; a malformed key or signature throws
            // inside the try and counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(_publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact purchase JSON text as UTF-8, so the string must come
            // unchanged from the service.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            _log.warn("Signature check failed", e);
            return false;
        }
    }

    /**
     * Returns the purchase's receipt, or throws ReceiptRejectedException with it unless the
     * signature verifies, the item is purchased (purchaseState 0) and it is the given SKU.
     */
    private Receipt verifyPurchase(String sku, InAppPurchaseType type, String purchaseData, String signature)
            throws Exception {
        // Malformed JSON throws JSONException, which is not a ReceiptRejectedException, so callers
        // see it as an ordinary error.
        JSONObject purchase = new JSONObject(purchaseData);
        Receipt receipt = new Receipt();
        // optString does not throw for absent fields, and the receipt is filled before the checks
        // so that a rejection still carries it.
        receipt.setToken(purchase.optString("purchaseToken"));
        receipt.setSku(purchase.optString("productId"));
        receipt.setDeveloperPayload(purchase.optString("developerPayload"));
        receipt.setData(purchaseData);
        receipt.setSignature(signature);
        receipt.setType(adjustType(receipt.getSku(), type));
        // The checks run in this order, so a bad signature is reported even when the state or the
        // SKU is also wrong.
        if (!isSignatureValid(purchaseData, signature)) {
            throw new ReceiptRejectedException(receipt, "Signature does not verify");
        }
        // A missing purchaseState reads as -1 and is rejected like any other non-zero state.
        if (purchase.optInt("purchaseState", -1) != 0) {
            throw new ReceiptRejectedException(receipt, "Not purchased, state " + purchase.optInt("purchaseState", -1));
        }
        // Keeps a validly signed purchase of another SKU from being reported for this one.
        if (!Objects.equal(sku, receipt.getSku())) {
            throw new ReceiptRejectedException(receipt, String.format("Expected sku '%s', got '%s'", sku, receipt.getSku()));
        }
        return receipt;
    }

    /**
     * Consumes an unmanaged item by its purchase token. Other types stay owned.
     */
    @Override
    public void confirm(String purchaseData, String purchaseToken, InAppPurchaseType type) {
        // Every type but INAPPPURCHASE_UNMANAGED returns here, so those items stay owned and come
        // back from queryOwnedItems.
        if (type != InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
            _log.debug("Item {} is not consumable - ignore", purchaseToken);
            return;
        }
        try {
            // Only the token is used. A failure here, a missing connection included, is logged and
            // not reported to the callbacks.
            int response = getService().consumePurchase(API_VERSION, _context.getPackageName(), purchaseToken);
            checkState(response == RESPONSE_OK, "consumePurchase failed, response %s", response);
        } catch (Exception e) {
            _log.error("confirm() failed", e);
        }
    }

    @Override
    public void destroy() {
        // Unbinds only when init bound the service; the service is dropped either way, so later
        // calls throw "Not connected".
        if (_context != null) {
            _context.unbindService(this);
            _context = null;
        }
        _service = null;
    }

    @Override
    public String getUserId() {
        return null;
    }

    public XLogger getXLogger() {
        return _log;
    }

    /**
     * Binds the Play Store's billing service; onServiceConnected reports the result.
     */
    @Override
    public void init() {
        try {
            // The application context is kept rather than the activity, so the binding does not
            // depend on the current activity.
            _context = _platformEnvironment.getCurrentActivity().getApplicationContext();
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Naming the Play Store package limits the bind to that app's billing service.
            intent.setPackage("com.android.vending");
            // When bindService returns false, the catch clears the context and reports through
            // onFailed.
            checkState(_context.bindService(intent, this, Context.BIND_AUTO_CREATE), "Billing service unavailable");
        } catch (Exception e) {
            _context = null;
            _callbacks.onFailed(e);
        }
    }

    @Override
    public boolean isSupported(StoreCapability capability) {
        final boolean ret;
        switch (capability) {
        case QUERY_STORE_ITEMS:
            ret = true;
            break;
        case SUBSCRIPTIONS:
            ret = _subscriptionsSupported;
            break;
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
        // Results with other request codes, or results that come when no purchase is open, are
        // ignored.
        if (requestCode != PURCHASE_REQUEST_CODE || _purchasingSku == null) {
            return;
        }
        String sku = _purchasingSku;
        // Cleared first, so a repeated result cannot report the same purchase twice.
        _purchasingSku = null;
        try {
            // A missing Intent gives -1, which is neither OK nor cancel, so a RESULT_OK without
            // data fails instead of succeeding.
            int response = data == null ? -1 : getResponseCode(data.getExtras());
            // Both the activity result and the bundle's code must be OK before the purchase is
            // verified.
            if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
                Receipt receipt = verifyPurchase(sku, _purchasingType,
                        data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                _callbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
            } else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
                _callbacks.onPurchaseCancelled(sku);
            } else {
                throw new IllegalStateException(String.format(Locale.ENGLISH,
                        "Purchase failed, result %d, response %d", resultCode, response));
            }
        } catch (Exception e) {
            // A ReceiptRejectedException reaches Unity as a rejected purchase.
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            checkState(service != null, "Billing service unavailable");
            // Plain in-app billing is required; subscription support is optional and only
            // recorded.
            int response = service.isBillingSupported(API_VERSION, _context.getPackageName(), "inapp");
            checkState(response == RESPONSE_OK, "In-app billing unsupported, response %s", response);
            _subscriptionsSupported =
                    service.isBillingSupported(API_VERSION, _context.getPackageName(), "subs") == RESPONSE_OK;
            // The service is stored only after both checks pass, so a failed check leaves this
            // object unconnected.
            _service = service;
            _callbacks.onConnected();
        } catch (Exception e) {
            _callbacks.onFailed(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the service is dropped; _context stays so that destroy can still unbind.
        _service = null;
    }

    /**
     * Owned items whose check fails go to the errors list, not to the receipts.
     */
    @Override
    public void queryOwnedItems() {
        try {
            List<Receipt> receipts = new ArrayList<Receipt>();
            List<Throwable> errors = new ArrayList<Throwable>();
            // Subscriptions are read only when onServiceConnected found them supported; each
            // list's purchases start as INAPPPURCHASE or SUBSCRIPTION and are adjusted in
            // verifyPurchase.
            for (String itemType : _subscriptionsSupported ? new String[] { "inapp", "subs" } : new String[] { "inapp" }) {
                InAppPurchaseType type = itemType.equals("subs") ?
                        InAppPurchaseType.SUBSCRIPTION : InAppPurchaseType.INAPPPURCHASE;
                String continuationToken = null;
                // Pages are fetched until no continuation token comes back; two pages of in-app
                // items take two getPurchases calls before subscriptions are read.
                do {
                    Bundle owned = getService().getPurchases(API_VERSION, _context.getPackageName(), itemType,
                            continuationToken);
                    checkResponse(owned, "getPurchases");
                    // The three lists run in parallel: index i of each belongs to one purchase,
                    // and the SKU from the item list is the one the purchase JSON must match.
                    List<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < purchases.size(); i++) {
                        // A purchase that fails verification goes to the errors and the loop goes
                        // on, so one bad item does not hide the others.
                        try {
                            receipts.add(verifyPurchase(skus.get(i), type, purchases.get(i), signatures.get(i)));
                        } catch (Exception e) {
                            errors.add(e);
                        }
                    }
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (continuationToken != null);
            }
            _callbacks.onQueryOwnedItemsSuccessful(receipts, errors);
        } catch (Exception e) {
            _callbacks.onQueryOwnedItemsFailed(e);
        }
    }

    @Override
    public void queryStoreItems(List<String> skus) {
        try {
            checkNotNull(skus, "skus == null");
            List<ItemDescription> items = new ArrayList<ItemDescription>();
            // SKUs are sent in batches of 20; 45 SKUs take three calls, with 20, 20 and 5.
            for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
                Bundle query = new Bundle();
                // subList is copied because putStringArrayList takes an ArrayList.
                query.putStringArrayList("ITEM_ID_LIST",
                        new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_BATCH, skus.size()))));
                Bundle details = getService().getSkuDetails(API_VERSION, _context.getPackageName(), "inapp", query);
                checkResponse(details, "getSkuDetails");
                // Unknown SKUs are missing from the details list, so there can be fewer items than
                // SKUs; a failed batch fails the whole query, including earlier batches.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject item = new JSONObject(json);
                    String sku = item.getString("productId");
                    // Each item starts as plain INAPPPURCHASE and is settled by adjustType.
                    items.add(new ItemDescription(sku, item.optString("title"), item.optString("description"),
                            adjustType(sku, InAppPurchaseType.INAPPPURCHASE), item.optString("price")));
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
            Activity activity = _platformEnvironment.getCurrentActivity();
            // The buy intent is fetched before the SKU is stored, so a refused request never opens
            // a screen or leaves a purchase open.
            Bundle buy = getService().getBuyIntent(API_VERSION, _context.getPackageName(), sku, getItemType(type),
                    developerPayload);
            checkResponse(buy, "getBuyIntent");
            // Set before the screen opens, because onActivityResult checks the purchase against it.
            _purchasingSku = sku;
            _purchasingType = type;
            // The result goes to the host activity's onActivityResult, which has to pass it here
            // with the request code unchanged.
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared in case the screen failed to start after the SKU was stored.
            _purchasingSku = null;
            _callbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
    }

    /**
     * Google Play holds the catalogue; nothing is configured here to check the SKUs against.
     */
    @Override
    public void validateSkus(List<String> skus) {
        // Only a null list is rejected; any SKU passes.
        checkNotNull(skus, "skus == null");
    }
}
