/*
 * Drives one store connection the way Unity's C# does. It builds an AInAppPurchase for "tstore"
 * with the Unity platform environment and callbacks, initializes it, queries two SKUs, reads one
 * item back through the callbacks and requests a purchase. The main looper is drained after the
 * query and after the purchase, so the work they posted runs before getItem reads and before
 * destroy. It then unregisters every receiver LocalBroadcastManagerUtil holds for the factory, so
 * the next store example starts with none registered.
 */
package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchasePlatformEnvironment;

import java.util.Arrays;

/**
 * In-app purchase as Unity's C# drives it: T store's connect, item query and a purchase, which the
 * stand-in store leaves unpaid (the user cancels).
 */
public class ExampleInAppPurchase {
    public static void run(Activity activity) {
        System.out.println("== ainapppurchase: T store connect, item query, unpaid purchase");
        UnityAInAppPurchaseCallbacks callbacks = new UnityAInAppPurchaseCallbacks("InAppPurchase");
        AInAppPurchase iap = AInAppPurchaseFactory.newAInAppPurchase(
                new UnityAInAppPurchasePlatformEnvironment(activity.getExternalFilesDir(null)),
                callbacks, "tstore", "OA00000001", true, null);
        iap.init();
        iap.queryStoreItems(Arrays.asList("coins_100", "remove_ads"));
        shadowOf(Looper.getMainLooper()).idle();
        ItemDescription item = callbacks.getItem("coins_100");
        System.out.println("getItem(coins_100): " + item.getTitle() + " " + item.getPrice() + " " + item.getType());
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "");
        shadowOf(Looper.getMainLooper()).idle();
        iap.destroy();
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }
}
