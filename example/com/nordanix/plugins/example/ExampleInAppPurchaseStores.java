package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseFactory;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase.unity.LocalBroadcastManagerUtil;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchasePlatformEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import mp.MpActivity;

/**
 * In-app purchase as Unity's C# drives it in a Google, an Amazon and a Fortumo build: each store's
 * connect and a purchase that its stand-in leaves unpaid. A purchase screen that a store opens
 * hands its result to Unity's activity, which passes it on to the store.
 */
public class ExampleInAppPurchaseStores {
    /** The app's licence key from the Play console (Base64 X.509 RSA). */
    private static final String GOOGLE_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj1p6lt6yj00eZzMH8VnF5Y1hEMJK7bOlgqBHGTnYqhURPdEEKR1/YnsKRO6rf8VOYu7y+"
            + "HU/HBjZViyyMGgnI030lCVD98LViKVjRfZ+OylItH3IYTzCPznr4dJx7E/1zaZnQ0icnt003N+2cxsEMRTGz2EGNLxZ8te/oR5DqwwIDAQAB";

    public static void run(Activity activity) {
        // The device's Play Store app, whose billing service is the stand-in.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService(activity));
        final AInAppPurchasePlatformEnvironment unityBuild =
                new UnityAInAppPurchasePlatformEnvironment(activity.getExternalFilesDir(null));
        // A Fortumo build maps each SKU to its Fortumo service: sku;service id;in-app secret.
        final PropertiesReader fortumoProperties = key -> key.equals("AINAPPPURCHASE_SKU_MAPPING")
                ? "coins_100;d2f6a1c09b7e4e2f8a5c3b1e6f0d9a47;7c1e5b9f3a0d4c8e2b6f1a9d5e3c7b04"
                : unityBuild.getBuildProperties().getProperty(key);
        AInAppPurchasePlatformEnvironment fortumoBuild = new AInAppPurchasePlatformEnvironment() {
            @Override
            public PropertiesReader getBuildProperties() {
                return fortumoProperties;
            }

            @Override
            public Activity getCurrentActivity() {
                return unityBuild.getCurrentActivity();
            }
        };
        run(activity, unityBuild, "google", GOOGLE_KEY, InAppBillingService.PurchaseScreen.class);
        run(activity, unityBuild, "amazon", null, null);
        run(activity, fortumoBuild, "fortumo", null, MpActivity.class);
    }

    /** screen: the store's purchase screen (a stand-in), which the store opens for a purchase. */
    private static void run(Activity activity, AInAppPurchasePlatformEnvironment build, String store, String key,
            Class<? extends Activity> screen) {
        System.out.println("== ainapppurchase: " + store + " connect, unpaid purchase");
        AInAppPurchase iap = AInAppPurchaseFactory.newAInAppPurchase(build,
                new UnityAInAppPurchaseCallbacks("InAppPurchase"), store, key, false, null);
        iap.init();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getUserId(): " + iap.getUserId());
        iap.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE, "order-1");
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase screen closes unpaid; Unity's activity gets its result and passes it on.
        if (screen != null) {
            ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
            Activity closed = Robolectric.buildActivity(screen, opened.intent).setup().get();
            shadowOf(activity).callOnActivityResult(opened.requestCode, shadowOf(closed).getResultCode(),
                    shadowOf(closed).getResultIntent());
        }
        iap.destroy();
        LocalBroadcastManagerUtil.getInstance(AInAppPurchaseFactory.class).unregisterAll();
    }
}
