package com.nordanix.plugins.ainapppurchase.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.UnityMessages;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;

import java.io.File;
import java.util.Arrays;

import mp.MpActivity;
import mp.MpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Fortumo as Unity drives it: the factory with a Fortumo build's SKU mapping, the Unity callbacks,
 * the SDK stand-in and payment results through the installer activity.
 */
@RunWith(RobolectricTestRunner.class)
public class FortumoIAPTest {
    @Rule
    public UnityMessages unity = new UnityMessages();
    /**
     * Handed to the store as the current activity, so payment screens start from it and their
     * results return to it.
     */
    private Activity activity;
    private UnityAInAppPurchaseCallbacks callbacks;
    private AInAppPurchase iap;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        callbacks = new UnityAInAppPurchaseCallbacks("iap");
    }

    @After
    public void tearDown() {
        iap.destroy();
        // Both the biller and the .gludebug file would otherwise carry over into the next test.
        MpActivity.setBiller(null);
        new File(Environment.getExternalStorageDirectory(), ".gludebug").delete();
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }

    /** Through the factory, with a Fortumo build's SKU mapping (sku;service id;in-app secret). */
    private AInAppPurchase connect() {
        // coins_100 and remove_ads each get a service id and a secret; only remove_ads is listed
        // as managed, and every other key reads as null.
        AInAppPurchasePlatformEnvironment fortumoBuild = new AInAppPurchasePlatformEnvironment() {
            @Override
            public PropertiesReader getBuildProperties() {
                return new PropertiesReader() {
                    @Override
                    public String getProperty(String key) {
                        return key.equals("AINAPPPURCHASE_SKU_MAPPING") ? "coins_100;s100;secret100|remove_ads;s200;secret200"
                                : key.equals("AINAPPPURCHASE_MANAGED_SKUS") ? "remove_ads" : null;
                    }
                };
            }

            @Override
            public Activity getCurrentActivity() {
                return activity;
            }
        };
        iap = AInAppPurchaseFactory.newAInAppPurchase(fortumoBuild, callbacks, "fortumo", null, false, null);
        iap.init();
        return iap;
    }

    /** Fortumo's payment screen hands its result to Unity's activity. */
    private void answer(int resultCode, Intent data) {
        // Takes the next screen off Robolectric's record of started screens, so each answer pairs
        // with one purchase, and delivers the result to the activity with that screen's intent.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    /** The payment screen (the stand-in) runs on the intent it was opened with, and hands its result on. */
    private void payOnTheScreen() {
        // Peeks so that answer() can still take the same screen afterwards.
        Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Activity paymentScreen = Robolectric.buildActivity(MpActivity.class, screen).setup().get();
        answer(shadowOf(paymentScreen).getResultCode(), shadowOf(paymentScreen).getResultIntent());
    }

    private void pay(int resultCode, int billingStatus) {
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        // message_id 42 becomes the purchase id in a success message.
        answer(resultCode, new Intent().putExtra("billing_status", billingStatus).putExtra("message_id", 42L));
    }

    @Test
    public void fortumoConnectsFindsItemsAndAnUnpaidPurchaseEndsFailedEvenInDevelopmentMode() throws Exception {
        // .gludebug switches development mode on; it must not make the purchase paid.
        new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile();
        connect().queryStoreItems(Arrays.asList("coins_100", "gems"));
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "p1");
        payOnTheScreen();
        iap.requestPurchase("gems", InAppPurchaseType.INAPPPURCHASE, "p1");
        iap.queryOwnedItems();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryStoreItemsSuccessful coins_100|gems",
                "iap OnInAppPurchasePurchaseFailed Payment not billed, status 3||coins_100|0",
                "iap OnInAppPurchasePurchaseFailed Unknown sku 'gems'||gems|0"), unity.messages());
        // The Fortumo item title is the SKU itself; gems, outside the mapping, has no description
        // although the query message lists it.
        assertEquals("coins_100", callbacks.getItem("coins_100").getTitle());
        assertNull(callbacks.getItem("gems"));
    }

    @Test
    public void fortumoPurchaseSucceedsOnlyWhenBilled() {
        connect();
        // RESULT_OK with BILLED succeeds with p1 in the third field, PENDING gives a Pending
        // message, and RESULT_CANCELED gives Cancelled even when the status says billed.
        pay(Activity.RESULT_OK, MpUtils.MESSAGE_STATUS_BILLED);
        pay(Activity.RESULT_OK, MpUtils.MESSAGE_STATUS_PENDING);
        pay(Activity.RESULT_CANCELED, MpUtils.MESSAGE_STATUS_BILLED);

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful 42|coins_100|p1|||3|1|0",
                "iap OnInAppPurchasePurchasePending coins_100|p1|0",
                "iap OnInAppPurchasePurchaseCancelled coins_100"), unity.messages());
    }

    @Test
    public void fortumoOwnsAManagedItemBilledEarlier() {
        MpActivity.setBiller(new MpActivity.Biller() {
            @Override
            public int pay(String productName) {
                return MpUtils.MESSAGE_STATUS_BILLED;
            }
        });
        connect().requestPurchase("remove_ads", InAppPurchaseType.INAPPPURCHASE, "p1");
        payOnTheScreen();
        // The new instance lists remove_ads, a managed SKU, as owned with an empty purchase id and
        // no p1, though the purchase reported 0 as its id.
        connect().queryOwnedItems();

        assertEquals(Arrays.asList("iap OnInAppPurchaseConnected ", "iap OnInAppPurchasePurchaseSuccessful 0|remove_ads|p1|||2|1|0",
                "iap OnInAppPurchaseConnected ", "iap OnInAppPurchaseQueryOwnedItemsSuccessful |remove_ads||||2|1|1"), unity.messages());
    }
}
