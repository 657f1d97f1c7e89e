// Stand-in for the T store IAP plugin (SK Planet's billing service). It answers later on the main
// looper, as the plugin does. A product query answers each product id asked for (named by its id,
// price 0), the purchase history holds the products paid for (code "0000") through a Biller until
// a change_product_properties command (an item consumed) takes them out, other commands succeed,
// and a payment ends with the user's cancel (error "9100"): the stand-in never takes money. Only a
// test may set a Biller that answers a payment otherwise; with none set, nothing is paid for.
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class IapPlugin {
    public static final String EXTRA_REQUEST_ID = "com.skplanet.dodo.REQUEST_ID";
    private static Biller sBiller;
    /** The product ids paid for, the purchase history. */
    private static final Set<String> sPaid = new LinkedHashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequests;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    /** Answers a payment request in the user's place. */
    public interface Biller {
        IapResponse pay(String request);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
        if (biller == null) {
            sPaid.clear();
        }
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
                    IapResponse response = biller.pay(request);
                    try {
                        if (new JSONObject(response.getContentToString()).getJSONObject("result").getString("code")
                                .equals("0000")) {
                            sPaid.add(Uri.parse("?" + request).getQueryParameter("product_id"));
                        }
                    } catch (JSONException e) {
                        // An answer that does not parse pays for nothing.
                    }
                    callback.onResponse(response);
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
        String method = command.getString("method");
        JSONArray ids = command.getJSONObject("param").optJSONArray("product_id");
        if (method.equals("request_product_info")) {
            products = describe(ids, 0);
        } else if (method.equals("request_purchase_history")) {
            products = describe(new JSONArray(sPaid), 1);
        } else if (method.equals("change_product_properties")) {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                sPaid.remove(ids.getString(i));
            }
        }
        return new JSONObject().put("result", new JSONObject().put("code", "0000").put("message", "")
                .put("product", products)).toString();
    }

    /** Each product named by its id, price 0; a validity of 0 is no purchase. */
    private static JSONArray describe(JSONArray ids, int validity) throws JSONException {
        JSONArray products = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.put(new JSONObject().put("id", ids.getString(i)).put("name", ids.getString(i))
                    .put("kind", "consumable").put("price", 0).put("validity", validity));
        }
        return products;
    }
}
