package com.nordanix.plugins.ainapppurchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchasePlatformEnvironment;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Amazon Appstore as Unity drives it: the factory, the Unity callbacks and the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    private AInAppPurchase iap;

    @Before
    public void setUp() {
        Robolectric.buildActivity(AUnityInstallerActivity.class).setup();
        connect();
    }

    private AInAppPurchase connect() {
        iap = AInAppPurchaseFactory.newAInAppPurchase(
                new UnityAInAppPurchasePlatformEnvironment(Environment.getExternalStorageDirectory()),
                new UnityAInAppPurchaseCallbacks("iap"), "amazon", null, false, null);
        iap.init();
        idle();
        return iap;
    }

    @After
    public void tearDown() {
        iap.destroy();
        // The biller is static, so it is reset before the next test.
        PurchasingService.setBiller(null);
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A purchase of sku that a test-set biller pays, with the given receipt. */
    private void purchasePaidWith(String sku, final Receipt receipt) {
        // Ignores the requested SKU and returns SUCCESSFUL with the given receipt, so the receipt
        // alone decides whether the purchase matches.
        PurchasingService.setBiller(new PurchasingService.Biller() {
            @Override
            public PurchaseResponse pay(String requestedSku) {
                return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
            }
        });
        iap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE, "p1");
        idle();
    }

    @Test
    public void amazonConnectsFindsItemsAndAnUnpaidPurchaseEndsFailed() {
        // With no biller, the purchase fails rather than being cancelled as it is with Samsung and
        // T store, and an owned-items query that finds nothing sends no message.
        iap.queryStoreItems(Arrays.asList("coins_100", "remove_ads"));
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        idle();
        iap.queryOwnedItems();
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100|remove_ads",
                "iap OnInAppPurchasePurchaseFailed Purchase of 'coins_100' FAILED||coins_100|0"), unity.messages());
        // Amazon reports a user id, where the Samsung and T store tests get null.
        assertEquals("local-user", iap.getUserId());
    }

    @Test
    public void amazonPurchaseSucceedsOnlyWithAReceiptForTheRequestedSku() {
        // The second receipt names remove_ads for a coins_100 request, so that purchase fails. In
        // the success message R1 is the purchase id and local-user stands where T store puts its
        // receipt, while p1 does not appear.
        purchasePaidWith("coins_100", new Receipt("R1", "coins_100", ProductType.CONSUMABLE, false));
        purchasePaidWith("coins_100", new Receipt("R2", "remove_ads", ProductType.ENTITLED, false));

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful R1|coins_100||local-user||3|1|0",
                "iap OnInAppPurchasePurchaseFailed Expected a receipt for sku 'coins_100'||coins_100|0"), unity.messages());
    }

    @Test
    public void amazonOwnsWhatWasPaidForExceptAConfirmedConsumable() {
        purchasePaidWith("remove_ads", new Receipt("R1", "remove_ads", ProductType.ENTITLED, false));
        purchasePaidWith("coins_100", new Receipt("R2", "coins_100", ProductType.CONSUMABLE, false));
        // confirm is given the user id and then the receipt id. After reconnecting, the entitled
        // remove_ads is still owned, with 1 as the last field, even though it too was confirmed,
        // while the confirmed consumable is gone.
        iap.confirm("local-user", "R1", InAppPurchaseType.INAPPPURCHASE_MANAGED);
        iap.confirm("local-user", "R2", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        connect().queryOwnedItems();
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful R1|remove_ads||local-user||2|1|0",
                "iap OnInAppPurchasePurchaseSuccessful R2|coins_100||local-user||3|1|0", "iap OnInAppPurchaseConnected ",
                "iap OnInAppPurchaseQueryOwnedItemsSuccessful R1|remove_ads||local-user||2|1|1"), unity.messages());
    }
}
