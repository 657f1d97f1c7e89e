/*
 * Runs the Google in-app purchase path under Robolectric, with the installer activity as host.
 * connect binds a billing service to the Play Store's bind intent, builds the purchase object
 * through the factory with the public half of KEYS, and idles so the connection result reaches
 * Unity before the test goes on. Purchase answers are replayed into the activity's
 * onActivityResult with the request code that the code under test used, so they arrive the way a
 * returning purchase screen would. The UnityMessages rule records every message in order, and each
 * test compares that list.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchasePlatformEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Google Play as Unity drives it: the factory, the Unity callbacks, the billing stand-in bound as
 * the Play Store's service, and purchase results through the installer activity. Paid purchases
 * are signed here with a key pair of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * Created once per class, so the same keys sign in OwningService, in pay and in the expected
     * strings. Only this pair's public key goes to the factory, so only its signatures should
     * verify.
     */
    private static final KeyPair KEYS = newKeyPair();
    /**
     * Gives well-formed signatures that cannot verify against the public key of KEYS, which is how
     * the tests produce rejected purchases.
     */
    private static final KeyPair OTHER_KEYS = newKeyPair();

    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private UnityAInAppPurchaseCallbacks callbacks;
    /**
     * Assigned in connect and destroyed in tearDown, so every test must call connect or tearDown
     * throws a NullPointerException.
     */
    private AInAppPurchase iap;
    /**
     * Purchase tokens that OwningService was asked to consume, in call order.
     */
    private final List<String> consumed = new ArrayList<String>();

    /** The Play Store's service where the user owns what the test signs, and consumes what it is told. */
    private class OwningService extends InAppBillingService {
        /**
         * An inner class because it needs the activity created in setUp, so it can only be built
         * after setUp has run.
         */
        OwningService() {
            super(activity);
        }

        /**
         * For "inapp" it reports two owned items whose item, data and signature lists line up by
         * index. remove_ads carries a KEYS signature and coins_100 an OTHER_KEYS one, so only
         * remove_ads should pass verification; any other type goes to the base class.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (!type.equals("inapp")) {
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
            Bundle result = response(0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("remove_ads", "coins_100")));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(purchase("remove_ads"), purchase("coins_100"))));
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList(
                    sign(KEYS, purchase("remove_ads")), sign(OTHER_KEYS, purchase("coins_100")))));
            return result;
        }

        /**
         * Records the token and returns 0, so the test sees exactly which tokens were consumed.
         */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        // "iap" is the first word of every expected Unity message.
        callbacks = new UnityAInAppPurchaseCallbacks("iap");
    }

    @After
    public void tearDown() {
        iap.destroy();
        // Clears all receivers registered under the factory's local broadcast manager, so none
        // survive into the next test.
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }

    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and encodes with NO_WRAP, so no line break appears
     * inside the strings the assertions build.
     */
    private static String sign(KeyPair keys, String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For example, purchase("coins_100") gives token tok_coins_100 and payload p1, which are the
     * first and third fields of the expected purchase messages.
     */
    private static String purchase(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"tok_" + sku + "\",\"developerPayload\":\"p1\"}";
    }

    private static void idle() {
        // Runs all work posted to the main looper, so callbacks posted by the code under test have
        // reached Unity before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AInAppPurchase connect(InAppBillingService service) {
        // With null, nothing is registered for the bind intent, so binding finds no service; the
        // failure test relies on this.
        if (service != null) {
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "InAppBillingService"), service);
        }
        iap = AInAppPurchaseFactory.newAInAppPurchase(
                new UnityAInAppPurchasePlatformEnvironment(Environment.getExternalStorageDirectory()),
                callbacks, "google",
                Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP), false, null);
        // init only starts binding. The idle that follows delivers the connection, so Connected or
        // Failed is already recorded when connect returns.
        iap.init();
        idle();
        return iap;
    }

    /** The purchase screen's result, as the Play Store hands it to Unity's activity. */
    private void answer(int resultCode, Intent data) {
        // Takes the most recent screen started for result off the shadow's queue and replays its
        // request code, so the result matches the request the code under test is waiting on.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data);
    }

    private void pay(String sku, String signature) {
        // Always requests coins_100 whatever sku is given, so answering with another item's
        // purchase data models a purchase of the wrong item.
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase(sku)).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Test
    public void googleConnectsFindsItemsAndAnUnpaidPurchaseEndsCancelled() {
        connect(new InAppBillingService(activity)).queryStoreItems(Arrays.asList("coins_100", "remove_ads"));
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
        // The purchase screen is built from the started intent and run as a real activity. It was
        // only peeked above, so answer still finds it and forwards whatever result the screen set.
        Activity purchaseScreen = Robolectric.buildActivity(InAppBillingService.PurchaseScreen.class, screen.intent).setup().get();
        answer(shadowOf(purchaseScreen).getResultCode(), shadowOf(purchaseScreen).getResultIntent());
        // The base service adds no owned-items message, so the expected list ends with the cancel.
        iap.queryOwnedItems();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100|remove_ads",
                "iap OnInAppPurchasePurchaseCancelled coins_100"), unity.messages());
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, callbacks.getItem("remove_ads").getType());
    }

    @Test
    public void googleFailsToConnectWithoutTheBillingService() {
        connect(null);

        assertEquals(Arrays.asList("iap OnInAppPurchaseFailed Billing service unavailable"), unity.messages());
    }

    @Test
    public void googlePurchaseSucceedsOnlySignedWithTheKeyAndForTheRequestedSku() {
        connect(new InAppBillingService(activity));
        // Message 0 is Connected, so these four results are messages 1 to 4. The KEYS signature
        // succeeds, the OTHER_KEYS and empty signatures are rejected, and a valid remove_ads
        // purchase is rejected because coins_100 was requested.
        pay("coins_100", sign(KEYS, purchase("coins_100")));
        pay("coins_100", sign(OTHER_KEYS, purchase("coins_100")));
        pay("coins_100", "");
        pay("remove_ads", sign(KEYS, purchase("remove_ads")));

        List<String> messages = unity.messages();
        String paid = purchase("coins_100") + "|" + sign(KEYS, purchase("coins_100"));
        assertEquals("iap OnInAppPurchasePurchaseSuccessful tok_coins_100|coins_100|p1|" + paid + "|3|1|0", messages.get(1));
        assertEquals("iap OnInAppPurchasePurchaseRejected tok_coins_100|coins_100|p1|" + purchase("coins_100") + "|"
                + sign(OTHER_KEYS, purchase("coins_100")) + "|3|1|0", messages.get(2));
        assertEquals("iap OnInAppPurchasePurchaseRejected tok_coins_100|coins_100|p1|" + purchase("coins_100") + "||3|1|0",
                messages.get(3));
        assertTrue(messages.get(4), messages.get(4).startsWith("iap OnInAppPurchasePurchaseRejected tok_remove_ads|remove_ads|"));
        assertEquals(5, messages.size());
    }

    @Test
    public void googleOwnsOnlyVerifiedItemsAndConsumesUnmanagedOnes() {
        // Only remove_ads verifies, so it alone is reported owned.
        connect(new OwningService()).queryOwnedItems();
        iap.confirm(purchase("remove_ads"), "tok_remove_ads", InAppPurchaseType.INAPPPURCHASE_MANAGED);
        // Confirming as unmanaged consumes the token, while the managed confirm above consumes
        // nothing, leaving one token in consumed.
        iap.confirm(purchase("coins_100"), "tok_coins_100", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryOwnedItemsSuccessful tok_remove_ads|remove_ads|p1|"
                + purchase("remove_ads") + "|" + sign(KEYS, purchase("remove_ads")) + "|2|1|1"), unity.messages());
        assertEquals(Arrays.asList("tok_coins_100"), consumed);
    }
}
