// Stand-in for Facebook Audience Network (ad service): the test devices, kept in memory.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    private static final List<String> sTestDevices = new ArrayList<String>();

    public static void addTestDevice(String deviceIdHash) {
        sTestDevices.add(deviceIdHash);
    }

    public static void clearTestDevices() {
        sTestDevices.clear();
    }

    public static List<String> getTestDevices() {
        return sTestDevices;
    }
}
