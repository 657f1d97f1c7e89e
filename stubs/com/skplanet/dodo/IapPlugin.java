// Stand-in for the T store IAP plugin (SK Planet's billing service). It answers later on the main
// looper, as the plugin does. A product query answers each product id asked for (named by its id,
// price 0), the purchase history holds nothing, other commands succeed, and a payment ends with
// the user's cancel (error "9100"): the stand-in never takes money. Only a test may set a Biller
// that answers a payment otherwise.
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin {
    public static final String EXTRA_REQUEST_ID = "com.skplanet.dodo.REQUEST_ID";
    private static Biller sBiller;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequests;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    /** Answers a payment request in the user's place. */
    public interface Biller {
        void pay(String requestId, String request, RequestCallback callback);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public Bundle sendCommandRequest(final String request, final RequestCallback callback) {
        return send(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(new IapResponse(answer(new JSONObject(request))));
                } catch (JSONException e) {
                    callback.onError(null, "9999", e.getMessage());
                }
            }
        });
    }

    public Bundle sendPaymentRequest(final String request, final RequestCallback callback) {
        final Biller biller = sBiller;
        final String requestId = "request" + mRequests;
        return send(new Runnable() {
            @Override
            public void run() {
                if (biller == null) {
                    callback.onError(requestId, "9100", "Payment cancelled by the user");
                } else {
                    biller.pay(requestId, request, callback);
                }
            }
        });
    }

    /** Nothing is held open here. */
    public void exit() {
    }

    private Bundle send(final Runnable answer) {
        mHandler.post(answer);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_REQUEST_ID, "request" + mRequests++);
        return bundle;
    }

    private static String answer(JSONObject command) throws JSONException {
        JSONArray products = new JSONArray();
        JSONArray ids = command.getJSONObject("param").optJSONArray("product_id");
        if (command.getString("method").equals("request_product_info") && ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.put(new JSONObject().put("id", ids.getString(i)).put("name", ids.getString(i))
                        .put("kind", "consumable").put("price", 0).put("validity", 0));
            }
        }
        return new JSONObject().put("result", new JSONObject().put("code", "0000").put("message", "")
                .put("product", products)).toString();
    }
}
