package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.common.RequestContext;
import com.nordanix.plugins.ainapppurchase.common.RequestFailedException;
import com.skplanet.dodo.IapPlugin;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RequestUtils {

    public static String buildRequest(String appId, String method, List<String> productIds) {
        return buildRequest(appId, method, null, productIds);
    }

    /**
     * Gives {"method": method, "param": {"appid": appId, "product_id": [...], "action": action}};
     * a null action or productIds is left out.
     */
    public static String buildRequest(String appId, String method, String action, List<String> productIds) {
        try {
            JSONObject param = new JSONObject().put("appid", appId).putOpt("action", action);
            if (productIds != null) {
                param.put("product_id", new JSONArray(productIds));
            }
            return new JSONObject().put("method", method).put("param", param).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The plugin answers a request it accepted with a bundle holding the request id.
     */
    public static void checkRequest(Bundle requestBundle) throws RequestFailedException {
        if (requestBundle == null || requestBundle.getString(IapPlugin.EXTRA_REQUEST_ID) == null) {
            throw new RequestFailedException(new RequestContext().setErrorMessage("Request rejected by the plugin"));
        }
    }
}
