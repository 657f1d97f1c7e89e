// Stand-in for the MobileAppTracker SDK (install and event tracking): each call of every tracker
// is kept in `calls`, newest last, as the method name followed by its arguments (a context as its
// package name), and printed as one line "MobileAppTracker <call>".
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MobileAppTracker {
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    private static void keep(Object... call) {
        calls.add(Arrays.asList(call));
        System.out.println("MobileAppTracker " + Arrays.toString(call));
    }

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        keep("new", context.getPackageName(), advertiserId, conversionKey);
    }

    public void setDebugMode(boolean debug) {
        keep("setDebugMode", debug);
    }

    public void setPackageName(String packageName) {
        keep("setPackageName", packageName);
    }

    public void trackInstall() {
        keep("trackInstall");
    }

    public void trackAction(String eventName) {
        keep("trackAction", eventName);
    }

    public void trackAction(String eventName, double revenue, String currency) {
        keep("trackAction", eventName, revenue, currency);
    }

    public void trackAction(String eventName, double revenue, String currency, String receiptData, String receiptSignature) {
        keep("trackAction", eventName, revenue, currency, receiptData, receiptSignature);
    }
}
