// Stand-in for the AD-X tracking SDK (install and conversion tracking): each start is kept in
// `calls` as the package name of the context and the flags it was given, and printed as one line
// "AdXTracker start <call>".
package com.adx;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdXTracker {
    public static final List<List<Object>> calls = new ArrayList<List<Object>>();

    public static void start(Context context, boolean sandbox, boolean debug) {
        List<Object> call = Arrays.<Object>asList(context.getPackageName(), sandbox, debug);
        calls.add(call);
        System.out.println("AdXTracker start " + call);
    }
}
