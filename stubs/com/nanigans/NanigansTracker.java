// Stand-in for the Nanigans tracking SDK (install tracking): each start is kept in `calls` as the
// package name of the context and the app id, server and flags it was given, and printed as one
// line "NanigansTracker start <call>".
package com.nanigans;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NanigansTracker {
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    public static void start(Context context, String appId, String baseUrl, boolean sandbox, boolean debug) {
        List<Object> call = Arrays.<Object>asList(context.getPackageName(), appId, baseUrl, sandbox, debug);
        calls.add(call);
        System.out.println("NanigansTracker start " + call);
    }
}
