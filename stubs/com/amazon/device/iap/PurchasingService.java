// Stand-in for the Amazon IAP SDK (v2), through which an app asks the Amazon Appstore client on the
// device (Amazon's billing service). It answers later on the main looper, through the registered
// listener: the device's one local user, items described from the SKUs asked for, a purchase that
// fails (the stand-in never takes money), and as owned items the receipts of the purchases a Biller
// paid for, less the consumables fulfilled since. Only a test may set a Biller that answers a
// purchase otherwise; with none set, nothing is owned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static PurchasingListener sListener;
    private static Biller sBiller;
    /** The receipts of what was paid for, by receipt id. */
    private static final Map<String, Receipt> sReceipts = new LinkedHashMap<String, Receipt>();

    /** Answers a purchase in the user's place. */
    public interface Biller {
        PurchaseResponse pay(String sku);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
        if (biller == null) {
            sReceipts.clear();
        }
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
                PurchaseResponse response = biller == null
                        ? new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null) : biller.pay(sku);
                if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL
                        && response.getReceipt() != null) {
                    sReceipts.put(response.getReceipt().getReceiptId(), response.getReceipt());
                }
                sListener.onPurchaseResponse(response);
            }
        });
    }

    /** All receipts on one page, whatever reset says. */
    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> receipts = new ArrayList<Receipt>(sReceipts.values());
        post(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false));
            }
        });
    }

    /** A fulfilled consumable is used up; an entitlement stays owned. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = sReceipts.get(receiptId);
        if (receipt != null && receipt.getProductType() == ProductType.CONSUMABLE) {
            sReceipts.remove(receiptId);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
