// Stand-in for the TrialPay SDK (offer wall service): one manager per activity with in-memory
// touchpoint balances. open() starts the offer wall's activity; completeOffer() is what the
// service records when the player completes an offer there, and with balance checks on it tells
// the listeners.
package com.trialpay.android.base;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class TrialpayManager {
    public static abstract class EventListener {
        public void onBalanceUpdate(String touchpointName) {
        }
    }

    private static final Map<Activity, TrialpayManager> sManagers = new WeakHashMap<Activity, TrialpayManager>();
    private final Activity mActivity;
    private final String mSid = UUID.randomUUID().toString();
    private final Map<String, String> mVics = new HashMap<String, String>();
    private final Map<String, Integer> mBalances = new HashMap<String, Integer>();
    private final List<EventListener> mListeners = new ArrayList<EventListener>();
    private boolean mBalanceChecks;

    private TrialpayManager(Activity activity) {
        mActivity = activity;
    }

    public static synchronized TrialpayManager getInstance(Activity activity) {
        TrialpayManager manager = sManagers.get(activity);
        if (manager == null) {
            manager = new TrialpayManager(activity);
            sManagers.put(activity, manager);
        }
        return manager;
    }

    public void registerVic(String touchpointName, String vic) {
        mVics.put(touchpointName, vic);
    }

    public void initiateBalanceChecks() {
        mBalanceChecks = true;
    }

    public void addEventListener(EventListener listener) {
        mListeners.add(listener);
    }

    public String getSid() {
        return mSid;
    }

    public void open(String touchpointName) {
        mActivity.startActivity(new Intent().setClassName(mActivity, "com.trialpay.android.OfferwallActivity")
                .putExtra("touchpoint", touchpointName).putExtra("vic", mVics.get(touchpointName)));
    }

    public int withdrawBalance(String touchpointName) {
        Integer balance = mBalances.remove(touchpointName);
        return balance == null ? 0 : balance.intValue();
    }

    public void completeOffer(String touchpointName, int credits) {
        mBalances.put(touchpointName, withdrawBalance(touchpointName) + credits);
        if (mBalanceChecks) {
            for (EventListener listener : new ArrayList<EventListener>(mListeners)) {
                listener.onBalanceUpdate(touchpointName);
            }
        }
    }
}
