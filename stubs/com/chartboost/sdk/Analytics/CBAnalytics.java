// Stand-in for the Chartboost SDK (ad service): analytics, keeping the tracked events in memory.
package com.chartboost.sdk.Analytics;

import java.util.ArrayList;
import java.util.List;

public class CBAnalytics {
    private static final CBAnalytics sShared = new CBAnalytics();
    private final List<String> mEvents = new ArrayList<String>();

    public static CBAnalytics sharedAnalytics() {
        return sShared;
    }

    public Boolean trackEvent(String eventName) {
        mEvents.add(eventName);
        return Boolean.TRUE;
    }

    public List<String> trackedEvents() {
        return mEvents;
    }
}
