// Stand-in for the Kontagent SDK (analytics): each call is kept in `calls`, newest last, as the
// method name followed by its arguments (a context as its package name), and printed as one line
// "Kontagent <call>", so what would be sent can be read back.
package com.kontagent;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Kontagent {
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    private static void keep(Object... call) {
        calls.add(Arrays.asList(call));
        System.out.println("Kontagent " + Arrays.toString(call));
    }

    public static void enableDebug() {
        keep("enableDebug");
    }

    public static void disableDebug() {
        keep("disableDebug");
    }

    public static void startSession(String apiKey, Context context, String mode) {
        keep("startSession", apiKey, context.getPackageName(), mode);
    }

    public static void stopSession() {
        keep("stopSession");
    }

    public static void customEvent(String eventName, Map<String, String> params) {
        keep("customEvent", eventName, params);
    }

    public static void revenueTracking(int revenue, Map<String, String> params) {
        keep("revenueTracking", revenue, params);
    }

    public static void sendDeviceInformation(Map<String, String> params) {
        keep("sendDeviceInformation", params);
    }
}
