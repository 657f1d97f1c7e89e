// Stand-in for the Play Store app's In-app Billing v3 service (Google's billing service, which
// GoogleIAP binds to) and for its purchase screen. Items are described from the SKUs asked for;
// the purchase screen closes as cancelled by the user, and nothing is owned: the stand-in never
// takes money. Only a test may answer otherwise (a subclass, or a result of its own).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context mContext;

    public InAppBillingService(Context context) {
        mContext = context;
    }

    /** The purchase screen: the user leaves it without paying. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }

    /** 0 (OK) for version 3, else 3 (billing unavailable). */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(String.format("{\"productId\":%s,\"type\":%s,\"title\":%s}",
                    JSONObject.quote(sku), JSONObject.quote(type), JSONObject.quote(sku)));
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, PurchaseScreen.class), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    /** 8: item not owned. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8;
    }

    protected static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
