// Stand-in for the Amazon IAP SDK (v2), through which an app asks the Amazon Appstore client on the
// device (Amazon's billing service). It answers later on the main looper, through the registered
// listener: the device's one local user, items described from the SKUs asked for, a purchase that
// fails (the stand-in never takes money) and no owned items. Only a test may set a Biller that
// answers a purchase otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static PurchasingListener sListener;
    private static Biller sBiller;

    /** Answers a purchase in the user's place. */
    public interface Biller {
        PurchaseResponse pay(String sku);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static void getUserData() {
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL,
                        new UserData("local-user")));
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus) {
            products.put(sku, new Product(sku, sku, "", ""));
        }
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL,
                        products));
            }
        });
    }

    public static void purchase(final String sku) {
        final Biller biller = sBiller;
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(biller == null
                        ? new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null) : biller.pay(sku));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false));
            }
        });
    }

    /** Nothing is owned, so there is nothing to fulfil. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
