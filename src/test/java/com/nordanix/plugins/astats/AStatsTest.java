/*
 * Tests the astats tracking wrappers under Robolectric by setting up Kontagent,
 * MobileAppTrackerGlu, AdX and Nanigans, mostly through UnityAStatsFactory. Each test compares the
 * calls kept in each tracker class's static `calls` list with an expected sequence. setUp clears
 * those shared lists before every test, because they are static and would otherwise carry calls
 * from one test into the next. described flattens each call into a string, so the whole order can
 * be checked at once. kontagentParams reads the parameter map of a single Kontagent call.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import com.adx.AdXTracker;
import com.mobileapptracker.MobileAppTracker;
import com.nanigans.NanigansTracker;
import com.nordanix.plugins.AUnityInstaller.AUnityInstallerActivity;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.mobileapptracking.MobileAppTrackerGlu;
import com.nordanix.plugins.astats.unity.UnityAStatsFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AStatsTest {
    /**
     * Read as key/value pairs: the entry named "ASTATS_KONTAGENT_KEY" has the value "key1", which
     * the expected startSession lines contain.
     */
    private static final String[] KEY = { "ASTATS_KONTAGENT_KEY", "key1" };
    /**
     * When this file holds KONTAGENT_MODE=test, the Kontagent mode becomes test, glu_device
     * becomes "1" and MobileAppTracker debug mode becomes true, as the debug-file test asserts.
     */
    private final File debugFile = new File(Environment.getExternalStorageDirectory(), ".gludebug");
    private final List<List<Object>> kontagentCalls = com.kontagent.Kontagent.calls;
    private Activity activity;

    @Before
    public void setUp() {
        // The activity provides a context whose package name, com.nordanix.plugins, appears in the
        // expected call lines and owns the astats_mat preferences.
        activity = Robolectric.buildActivity(AUnityInstallerActivity.class).setup().get();
        kontagentCalls.clear();
        MobileAppTracker.calls.clear();
        AdXTracker.calls.clear();
        NanigansTracker.calls.clear();
    }

    @After
    public void tearDown() {
        // Deleted after every test so that later tests run in production mode with glu_device "0".
        debugFile.delete();
    }

    /** Each kept call as its values other than maps, joined by spaces. */
    private static List<String> described(List<List<Object>> calls) {
        List<String> described = new ArrayList<String>();
        for (List<Object> call : calls) {
            StringBuilder line = new StringBuilder();
            for (Object value : call) {
                // Parameter maps are left out of the line and checked through kontagentParams
                // instead. For example, a kept call ["customEvent", "LEVEL_UP", {st1=PROGRESS}]
                // becomes "customEvent LEVEL_UP", and a null value prints as "null", as in
                // "sendDeviceInformation null".
                if (!(value instanceof Map)) {
                    line.append(line.length() > 0 ? " " : "").append(value);
                }
            }
            described.add(line.toString());
        }
        return described;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> kontagentParams(int call) {
        List<Object> kept = kontagentCalls.get(call);
        // Takes the last element of the kept call to be the parameter map; any other value there
        // makes the cast fail.
        return (Map<String, String>) kept.get(kept.size() - 1);
    }

    @Test
    public void kontagentSessionSendsEventMapsWithDataJson() throws Exception {
        Kontagent kontagent = UnityAStatsFactory.initKontagent(KEY, false, "", true);
        kontagent.logEvent("LEVEL_UP", new String[] { "st1", "PROGRESS", "v", "7" }, new String[] { "stars", "3" });
        kontagent.trackRevenue(199);
        kontagent.destroy();

        // The indexes used below follow this list: 3 is SESSION_START, 5 is LEVEL_UP and 6 is
        // revenueTracking.
        assertEquals(List.of("enableDebug", "startSession key1 com.nordanix.plugins production", "customEvent APP_START",
                "customEvent SESSION_START", "sendDeviceInformation null", "customEvent LEVEL_UP", "revenueTracking 199",
                "customEvent SESSION_STOP", "stopSession"), described(kontagentCalls));
        JSONObject session = new JSONObject(kontagentParams(3).get("data"));
        assertEquals("0", session.getString("glu_device"));
        assertEquals(Locale.getDefault().getLanguage(), session.getString("language"));
        Map<String, String> levelUp = kontagentParams(5);
        assertEquals("PROGRESS", levelUp.get("st1"));
        assertEquals("7", levelUp.get("v"));
        String data = levelUp.get("data");
        // The data JSON starts with the device fields, beginning with "jb", and the event's own
        // extra pairs are appended at the end.
        assertTrue(data, data.startsWith("{\"jb\":\"0\",") && data.endsWith(",\"stars\":\"3\"}"));
        JSONObject json = new JSONObject(data);
        assertEquals(Build.MODEL, json.getString("device_version"));
        assertEquals(Build.VERSION.RELEASE, json.getString("os_version"));
        // The revenue call's data equals the LEVEL_UP data with the stars pair removed. This shows
        // both calls carry the same device fields in the same order and differ only in extras.
        assertEquals(data.replace(",\"stars\":\"3\"", ""), kontagentParams(6).get("data"));
    }

    @Test
    public void mobileAppTrackerTracksAndKeepsHandledFlagsAndCumulativeTime() {
        // With an empty package name, init records nothing at all.
        MobileAppTrackerGlu.init("", "conversionKey");
        assertEquals(List.of(), MobileAppTracker.calls);

        MobileAppTrackerGlu.init("com.example.game", "conversionKey");
        MobileAppTrackerGlu.trackAction("level_5");
        MobileAppTrackerGlu.trackPurchase("gems", 0.99, "USD", "receipt", "signature");
        MobileAppTrackerGlu.trackRevenue("offer", 2.5, "EUR");
        assertThrows(IllegalArgumentException.class, () -> MobileAppTrackerGlu.trackAction(""));
        // One init records construction, setDebugMode false (no debug file), the package,
        // trackInstall and an "open" action. The rejected empty action adds nothing after that.
        assertEquals(List.of("new com.nordanix.plugins YOUR_MAT_ADVERTISER_ID conversionKey", "setDebugMode false",
                "setPackageName com.example.game", "trackInstall", "trackAction open", "trackAction level_5",
                "trackAction gems 0.99 USD receipt signature", "trackAction offer 2.5 EUR"), described(MobileAppTracker.calls));

        MobileAppTrackerGlu.setEventHandled("level_5", true);
        assertTrue(MobileAppTrackerGlu.isEventHandled("level_5"));
        assertFalse(MobileAppTrackerGlu.isEventHandled("level_6"));
        MobileAppTrackerGlu.setEventHandled("level_5", false);
        assertFalse(MobileAppTrackerGlu.isEventHandled("level_5"));
        MobileAppTrackerGlu.setCumulativeTime(3600);
        assertEquals(3600, MobileAppTrackerGlu.getCumulativeTime());
        // The cumulative time is also saved in the astats_mat preferences under the key "time".
        assertEquals(3600, activity.getSharedPreferences("astats_mat", Activity.MODE_PRIVATE).getLong("time", 0));
    }

    @Test
    public void adXAndNanigansStartTheirTrackersWithTheirArguments() {
        UnityAStatsFactory.initAdX(true, false);
        UnityAStatsFactory.initNanigans("123456", "https://track.example.com/", false, true);
        // Each tracker receives the context's package name first, followed by the arguments in the
        // order they were given.
        assertEquals(List.of("com.nordanix.plugins true false"), described(AdXTracker.calls));
        assertEquals(List.of("com.nordanix.plugins 123456 https://track.example.com/ false true"), described(NanigansTracker.calls));
    }

    @Test
    public void debugFileSetsKontagentModeDeviceFlagAndTrackerDebugMode() throws Exception {
        // The file is written before the init calls, which then report test mode.
        Files.write(debugFile.toPath(), "KONTAGENT_MODE=test\n".getBytes("UTF-8"));
        UnityAStatsFactory.initKontagent(KEY, false, "", false);
        MobileAppTrackerGlu.init("com.example.game", "conversionKey");

        assertEquals("startSession key1 com.nordanix.plugins test", described(kontagentCalls).get(1));
        assertEquals("1", new JSONObject(kontagentParams(3).get("data")).getString("glu_device"));
        assertEquals("setDebugMode true", described(MobileAppTracker.calls).get(1));
    }

    @Test
    public void oddKeyValueArraysDropTheTrailingEntryButEventArraysThrow() {
        // The trailing key has no value, so it is dropped, and key1 is still used.
        Kontagent kontagent = UnityAStatsFactory.initKontagent(new String[] { "ASTATS_KONTAGENT_KEY", "key1", "ASTATS_KONTAGENT_KEY" }, false, "", false);
        assertEquals("startSession key1 com.nordanix.plugins production", described(kontagentCalls).get(1));
        // Event arrays of odd length are not trimmed: reading the missing value throws instead.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> kontagent.logEvent("LEVEL_UP", new String[] { "st1" }, null));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> kontagent.trackRevenue(199, null, new String[] { "stars" }));
    }
}
