// Stand-in for the Samsung IAP helper library (Samsung's billing service). It answers later on
// the main looper, as the library does after its own screens. An item query answers the items
// registered for the group with setItems (what the seller entered in the store), and a payment
// ends cancelled by the user (code 1): the stand-in never takes money. Only a test may set a
// Biller that answers a payment otherwise.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SamsungIapHelper {
    private static final Map<String, List<ItemVo>> sItems = new HashMap<String, List<ItemVo>>();
    private static Biller sBiller;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    /** Answers a payment in the user's place. */
    public interface Biller {
        void pay(String groupId, String itemId, OnPaymentListener listener);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
    }

    public static void setItems(String groupId, ItemVo... items) {
        sItems.put(groupId, Arrays.asList(items));
    }

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    /** startNum and endNum count from 1 and include both ends. */
    public void getItemList(final String groupId, final int startNum, final int endNum, String itemType, int mode,
            final OnGetItemListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<ItemVo> items = sItems.containsKey(groupId) ? sItems.get(groupId) : new ArrayList<ItemVo>();
                listener.onGetItem(new ErrorVo(0, "", ""), new ArrayList<ItemVo>(
                        items.subList(Math.min(startNum - 1, items.size()), Math.min(endNum, items.size()))));
            }
        });
    }

    public void startPayment(final String groupId, final String itemId, boolean showSuccessDialog,
            final OnPaymentListener listener) {
        final Biller biller = sBiller;
        post(new Runnable() {
            @Override
            public void run() {
                if (biller == null) {
                    listener.onPayment(new ErrorVo(1, "Payment canceled", ""), null);
                } else {
                    biller.pay(groupId, itemId, listener);
                }
            }
        });
    }

    /** No listener is called after this. */
    public void removeAllListener() {
        mDisposed = true;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
