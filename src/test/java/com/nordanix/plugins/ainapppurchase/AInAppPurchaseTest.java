/*
 * Drives the Samsung and T store implementations through AInAppPurchaseFactory and the Unity
 * callbacks, comparing the messages that the UnityMessages rule collects. Test-set billers on
 * SamsungIapHelper and IapPlugin decide how a payment ends; with none set, a purchase ends
 * cancelled. Each step is followed by idle(), which runs the tasks queued on the main looper,
 * before the next step or the assertions. The billers and the Samsung items are set through static
 * calls, and setUp and tearDown set or reset them for each test.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchasePlatformEnvironment;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Samsung and T store as Unity drives them: the factory, the Unity callbacks and the stand-ins,
 * with the build properties of res/values/strings_ainapppurchase.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class AInAppPurchaseTest {
    /**
     * The Samsung item group, used as the store key; setUp registers both items under it.
     */
    private static final String GROUP = "100000100001";

    @Rule
    public UnityMessages unity = new UnityMessages();
    private Activity activity;
    private UnityAInAppPurchaseCallbacks callbacks;
    private AInAppPurchase iap;

    @Before
    public void setUp() {
        // The test-own environment in newWithProperties returns this activity as the current one.
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        callbacks = new UnityAInAppPurchaseCallbacks("iap");
        // The build properties map the first item to coins_100 and the second to remove_ads; a
        // payment for 0900000002 arrives as remove_ads.
        SamsungIapHelper.setItems(GROUP, new ItemVo("0900000001", "100 coins", "A bag of coins", "$0.99"),
                new ItemVo("0900000002", "No ads", "Removes the ads", "$2.99"));
    }

    @After
    public void tearDown() {
        // iap stays null when no step of the test got an instance from the factory.
        if (iap != null) {
            iap.destroy();
        }
        // The billers are static, so a biller left set here would still pay in the next test.
        SamsungIapHelper.setBiller(null);
        IapPlugin.setBiller(null);
        // Drops the receivers registered under the factory's key so that they do not outlive this
        // test.
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }

    private AInAppPurchase connect(String store, String key) {
        iap = AInAppPurchaseFactory.newAInAppPurchase(
                new UnityAInAppPurchasePlatformEnvironment(Environment.getExternalStorageDirectory()),
                callbacks, store, key, true, null);
        iap.init();
        // Idling here lets the Connected message arrive before the caller's next step.
        idle();
        return iap;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> messages() {
        return unity.messages();
    }

    @Test
    public void samsungConnectsFindsItemsAndAnUnpaidPurchaseEndsCancelled() {
        // Only coins_100 is queried, and remove_ads has no cached description; with no biller set,
        // the purchase ends cancelled.
        connect("samsung", GROUP).queryStoreItems(Arrays.asList("coins_100"));
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100",
                "iap OnInAppPurchasePurchaseCancelled coins_100"), messages());
        ItemDescription item = callbacks.getItem("coins_100");
        // The title and price come from the registered item, and coins_100 counts as unmanaged.
        assertEquals("100 coins $0.99 INAPPPURCHASE_UNMANAGED",
                item.getTitle() + " " + item.getPrice() + " " + item.getType());
        assertNull(callbacks.getItem("remove_ads"));
    }

    /** A test-set biller pays for the item it is given, or for another. */
    private static void samsungPaysFor(final String itemId) {
        // Ignores the requested item and always pays for itemId, with error code 0 and purchase id
        // P1, so a test can make the store pay for the wrong item.
        SamsungIapHelper.setBiller(new SamsungIapHelper.Biller() {
            @Override
            public void pay(String groupId, String requestedItemId, OnPaymentListener listener) {
                listener.onPayment(new ErrorVo(0, "", ""), new PurchaseVo(itemId, "P1", "{\"itemId\":\"" + itemId + "\"}"));
            }
        });
    }

    @Test
    public void samsungPurchaseSucceedsOnlyWhenPaidForTheRequestedItem() {
        connect("samsung", GROUP);
        // The biller pays for the item of remove_ads, so the remove_ads request succeeds and the
        // coins_100 request fails on the mismatch. In the success message P1 is the purchase id
        // and the JSON is the receipt, and 2 marks remove_ads where coins_100 shows 3 in other
        // tests.
        samsungPaysFor("0900000002");
        iap.requestPurchase("remove_ads", InAppPurchaseType.INAPPPURCHASE, "");
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ",
                "iap OnInAppPurchasePurchaseSuccessful P1|remove_ads||{\"itemId\":\"0900000002\"}||2|1|0",
                "iap OnInAppPurchasePurchaseFailed Expected sku 'coins_100', got 'remove_ads'||coins_100|0"), messages());
    }

    @Test
    public void samsungRefusesUnknownSkusAndOwnsNothing() {
        // Samsung reports an unknown SKU as a Failed message instead of throwing, and sends
        // nothing for an owned-items query that finds none; only validateSkus throws.
        connect("samsung", GROUP).requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, "");
        iap.queryOwnedItems();
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseFailed Unknown sku 'gems'||gems|0"),
                messages());
        assertRefused(IllegalStateException.class, "Unknown SKUs: gems", "validate", "coins_100", "gems");
        assertTrue(iap.isSupported(StoreCapability.QUERY_STORE_ITEMS));
        assertFalse(iap.isSupported(StoreCapability.SUBSCRIPTIONS));
        assertNull(iap.getUserId());
    }

    @Test
    public void tstoreConnectsFindsItemsAndAnUnpaidPurchaseEndsCancelled() {
        connect("tstore", "OA00000001").queryStoreItems(Arrays.asList("coins_100", "gems"));
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100|gems",
                "iap OnInAppPurchasePurchaseCancelled coins_100"), messages());
        // The T store price is the won sign followed by 0; gems, unknown to the mapping, is echoed
        // in the success message yet has no description.
        assertEquals("\u20a90", callbacks.getItem("coins_100").getPrice());
        assertNull(callbacks.getItem("gems"));
    }

    /** A test-set biller answers a payment with the given result code. */
    private static void tstoreAnswers(final String code) {
        // Answers every payment with the given result code and the fixed transaction TX1 and
        // receipt R1, so repeated purchases produce identical messages.
        IapPlugin.setBiller(new IapPlugin.Biller() {
            @Override
            public IapResponse pay(String request) {
                return new IapResponse(
                        "{\"result\":{\"code\":\"" + code + "\",\"message\":\"m\",\"txid\":\"TX1\",\"receipt\":\"R1\"}}");
            }
        });
    }

    @Test
    public void tstorePurchaseSucceedsOnlyWith0000AndBlocksTheSkuUntilConfirmed() {
        connect("tstore", "OA00000001");
        // Code 9000 ends in a Failed message. Code 0000 succeeds and then blocks coins_100, which
        // throws as already owned until confirm clears it; after that the same purchase succeeds
        // again.
        tstoreAnswers("9000");
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();
        tstoreAnswers("0000");
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();
        assertRefused(IllegalStateException.class, "Item 'coins_100' already owned", "purchase", "coins_100");
        iap.confirm("TX1", "coins_100", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();

        List<String> messages = messages();
        // Only the start of the failure text and its error code are compared.
        assertTrue(messages.get(1), messages.get(1).startsWith("iap OnInAppPurchasePurchaseFailed RequestContext{"));
        assertTrue(messages.get(1), messages.get(1).contains("errorCode=9000"));
        assertEquals(Arrays.asList("iap OnInAppPurchasePurchaseSuccessful TX1|coins_100||R1||3|1|0",
                "iap OnInAppPurchasePurchaseSuccessful TX1|coins_100||R1||3|1|0"), messages.subList(2, 4));
    }

    @Test
    public void tstoreOwnsAManagedItemPaidForEarlierButNotAConsumedOne() {
        connect("tstore", "OA00000001");
        tstoreAnswers("0000");
        // remove_ads is paid for and left unconfirmed, while coins_100 is paid for and confirmed.
        // A fresh instance then lists only remove_ads as owned, with FAKE_0 as the purchase id, no
        // receipt and 1 as the last field, and coins_100 can be bought again.
        iap.requestPurchase("remove_ads", InAppPurchaseType.INAPPPURCHASE, "");
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();
        iap.confirm("TX1", "coins_100", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        idle();
        connect("tstore", "OA00000001").queryOwnedItems();
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful TX1|remove_ads||R1||2|1|0",
                "iap OnInAppPurchasePurchaseSuccessful TX1|coins_100||R1||3|1|0", "iap OnInAppPurchaseConnected ",
                "iap OnInAppPurchaseQueryOwnedItemsSuccessful FAKE_0|remove_ads||||2|1|1",
                "iap OnInAppPurchasePurchaseSuccessful TX1|coins_100||R1||3|1|0"), messages());
    }

    @Test
    public void tstoreRefusesSubscriptionsAndUnknownSkusAndOwnsNothing() {
        // With nothing owned, the query sends no message at all. Unlike Samsung, T store throws
        // for a subscription or an unknown SKU instead of reporting a failure.
        connect("tstore", "OA00000001").queryOwnedItems();
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected "), messages());
        assertRefused(UnsupportedOperationException.class, "Subscriptions are not supported", "subscribe", "coins_100");
        assertRefused(IllegalStateException.class, "Unknown SKU 'gems", "purchase", "gems");
        assertRefused(IllegalStateException.class, "Unknown SKUs: gems", "validate", "coins_100", "gems");
        assertFalse(iap.isSupported(StoreCapability.USER_CAN_CHOOSE_AMOUNT));
        assertNull(iap.getUserId());
    }

    /**
     * call picks validateSkus, a subscription purchase or an ordinary purchase; the exception
     * class must match exactly, and its message must start with the given text. fail() throws an
     * AssertionError, which is an Error rather than an Exception, so it gets past the catch and
     * fails the test.
     */
    private void assertRefused(Class<? extends Exception> type, String message, String call, String... skus) {
        try {
            if (call.equals("validate")) {
                iap.validateSkus(Arrays.asList(skus));
            } else {
                iap.requestPurchase(skus[0], call.equals("subscribe") ? InAppPurchaseType.SUBSCRIPTION
                        : InAppPurchaseType.INAPPPURCHASE, "");
            }
            fail("not refused: " + call);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    /** The factory's rules, with build properties of the test's own. */
    private void newWithProperties(String store, final String... keysAndValues) {
        // keysAndValues alternates keys and values; a key never given reads as null.
        final Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Unlike connect, this neither calls init nor idles, so it exercises only what the factory
        // checks while building.
        iap = AInAppPurchaseFactory.newAInAppPurchase(new AInAppPurchasePlatformEnvironment() {
            @Override
            public PropertiesReader getBuildProperties() {
                return new PropertiesReader() {
                    @Override
                    public String getProperty(String key) {
                        return properties.get(key);
                    }
                };
            }

            @Override
            public Activity getCurrentActivity() {
                return activity;
            }
        }, callbacks, store, "key", false, null);
    }

    @Test
    public void factoryRefusesUnknownStoresAndMalformedMappings() {
        // An unknown store name throws IllegalArgumentException. For the same mapping, T store
        // rejects the one-field gems entry with IllegalArgumentException, and Samsung rejects the
        // three-field coins_100 entry with IllegalStateException.
        for (String[] c : new String[][] { { "paypal", "Unknown type 'paypal'" },
                { "tstore", "Expected 2 fields, got 1 in 'gems'" }, { "samsung", "Invalid entry 'coins_100;1;2'" } }) {
            try {
                newWithProperties(c[0], "AINAPPPURCHASE_SKU_MAPPING", "coins_100;1;2|gems");
                fail(c[0]);
            } catch (RuntimeException e) {
                assertEquals(c[0].equals("samsung") ? IllegalStateException.class : IllegalArgumentException.class, e.getClass());
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
        // T store takes its own key when the common one is absent, and lowercases the SKUs.
        newWithProperties("TStore", "TSTORE_SKU_MAPPING", "Coins_100;1");
        // No assertion follows: the test passes only if validateSkus does not throw here.
        iap.validateSkus(Arrays.asList("coins_100"));
    }
}
