/*
 * Parses the plugin's JSON answer once, in the constructor, into Result and Product objects with
 * final fields. Malformed text or a missing "result" object throws JSONException, while missing
 * inner fields fall back to defaults.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin response: {"result": {"code", "message", "txid", "receipt", "product": [{"id", "name",
 * "kind", "price", "validity"}]}}. Code "0000" means success.
 */
class JSONResponse {
    private final Result result;

    public JSONResponse(String content) throws JSONException {
        result = new Result(new JSONObject(content).getJSONObject("result"));
    }

    public Result getResult() {
        return result;
    }

    static class Result {
        private final String code;
        private final String message;
        private final String token;
        private final String receipt;
        private final Product[] products;

        private Result(JSONObject json) throws JSONException {
            code = json.optString("code");
            message = json.optString("message");
            // txid and receipt default to null when absent, unlike code and message, which become
            // empty strings, so callers can tell a missing token from an empty one.
            token = json.optString("txid", null);
            receipt = json.optString("receipt", null);
            JSONArray array = json.optJSONArray("product");
            // A missing or non-array "product" gives an empty array, never null; an entry that is
            // not an object makes getJSONObject throw.
            products = new Product[array == null ? 0 : array.length()];
            for (int i = 0; i < products.length; i++) {
                products[i] = new Product(array.getJSONObject(i));
            }
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }

        public String getReceipt() {
            return receipt;
        }

        public Product[] getProducts() {
            return products;
        }
    }

    static class Product {
        private final String id;
        private final String name;
        private final String kind;
        private final String price;
        private final int validity;

        private Product(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            kind = json.optString("kind");
            price = json.optString("price");
            // optInt yields 0 when validity is absent or not a number, and a numeric string such
            // as "30" is coerced to 30.
            validity = json.optInt("validity");
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getKind() {
            return kind;
        }

        public String getPrice() {
            return price;
        }

        public int getValidity() {
            return validity;
        }
    }
}
