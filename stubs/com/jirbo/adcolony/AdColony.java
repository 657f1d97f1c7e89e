// Stand-in for the AdColony SDK 2.x (video ad service): configured zones and reward listeners in
// memory. A zone pays (is V4VC) once the publisher has given it a reward amount, as set on the
// service's dashboard (setZoneReward).
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    static final List<String> sZones = new ArrayList<String>();
    static final Map<String, Integer> sZoneRewards = new HashMap<String, Integer>();
    static final List<AdColonyV4VCListener> sListeners = new ArrayList<AdColonyV4VCListener>();

    public static void setZoneReward(String zoneId, int amount) {
        sZoneRewards.put(zoneId, amount);
    }

    public static void setCustomID(String customId) {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sZones.clear();
        sZones.addAll(Arrays.asList(zoneIds));
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        sListeners.remove(listener);
    }

    public static boolean isZoneV4VC(String zoneId) {
        return sZones.contains(zoneId) && sZoneRewards.containsKey(zoneId);
    }
}
