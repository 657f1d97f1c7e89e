package com.nordanix.plugins.ainapppurchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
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
        iap = AInAppPurchaseFactory.newAInAppPurchase(
                new UnityAInAppPurchasePlatformEnvironment(Environment.getExternalStorageDirectory()),
                new UnityAInAppPurchaseCallbacks("iap"), "amazon", null, false, null);
        iap.init();
        idle();
    }

    @After
    public void tearDown() {
        iap.destroy();
        PurchasingService.setBiller(null);
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A test-set biller pays, with a receipt for the given SKU. */
    private static void paysFor(final String sku) {
        PurchasingService.setBiller(new PurchasingService.Biller() {
            @Override
            public PurchaseResponse pay(String requestedSku) {
                return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt("R1", sku, false));
            }
        });
    }

    @Test
    public void amazonConnectsFindsItemsAndAnUnpaidPurchaseEndsFailed() {
        iap.queryStoreItems(Arrays.asList("coins_100", "remove_ads"));
        idle();
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        idle();
        iap.queryOwnedItems();
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100|remove_ads",
                "iap OnInAppPurchasePurchaseFailed Purchase of 'coins_100' FAILED||coins_100|0"), unity.messages());
        assertEquals("local-user", iap.getUserId());
    }

    @Test
    public void amazonPurchaseSucceedsOnlyWithAReceiptForTheRequestedSku() {
        paysFor("coins_100");
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        idle();
        paysFor("remove_ads");
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        idle();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful R1|coins_100||local-user||3|1|0",
                "iap OnInAppPurchasePurchaseFailed Expected a receipt for sku 'coins_100'||coins_100|0"), unity.messages());
    }
}
