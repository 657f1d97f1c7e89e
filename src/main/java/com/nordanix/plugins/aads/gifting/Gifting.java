/*
 * Runs a gift-code feature from static state. `init` stores the platform environment, host
 * callbacks, server base URL and build type, and reads the device's Android ID. `launch` then
 * starts `GiftingActivity` on the UI thread. The package-private on* methods require `init`; they
 * join their values with '|' and pass the string to `Callbacks`, and the success and failure
 * strings end with `deviceCountry` as last set by `getCurrentCountryISO`. `markUsed` and
 * `massPingServer` post JSON from the prepare* methods to `serverURL` plus "Gifting_Code/", and
 * `destroy` only clears the initialized flag, keeping every stored value.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Gifting
{
    /**
     * May stay null; each on* method checks it before forwarding, so events are then dropped
     * silently.
     */
    private static Callbacks callbacks = null;
    /**
     * Set by `init` and cleared by `destroy`; `assertInitialized` checks it for `launch` and the
     * on* methods.
     */
    private static boolean initialized;
    private static AAdsPlatformEnvironment platformEnvironment;
    public static String gameBuildType = null;
    /**
     * Set through `setGWalletID`. When non-empty, the prepare* methods report idtype "g" instead
     * of falling back to the Android ID with "a".
     */
    public static String currGWalletId = null;
    public static String androidID = null;
    public static String serverURL = null;
    /**
     * Written only by `getCurrentCountryISO` as a lowercase code or "". Until that runs it is
     * null, and `String.format` then puts "null" in the country field of the result strings.
     */
    public static String deviceCountry = null;
    private static String gameObject = null;
    /**
     * Each successful code is put with value 1, so a code that succeeds again just overwrites its
     * entry.
     */
    public static HashMap<String, Integer> RedeemedCodeMap = new HashMap<String, Integer>();
    private static boolean isSupported = false;
    /**
     * Holds the one `markUsed` request in flight; while it is non-null, further `markUsed` calls
     * are refused, and the request's callback sets it back to null.
     */
    private static Http http = null;
    public static final XLogger log = XLoggerFactory.getXLogger(Gifting.class);

    /**
     * Throws `IllegalStateException` with the class's simple name, for example "Gifting is not
     * initialized".
     */
    private static void assertInitialized()
    {
        if (!initialized)
        {
            String error = String.format("%s is not initialized", Gifting.class.getSimpleName());
            throw new IllegalStateException(error);
        }
    }

    public static void destroy()
    {
        log.entry();
        if (!initialized)
        {
            log.debug("Not initialized - ignore");
        }
        else
        {
            initialized = false;
        }
    }

    /**
     * Prefers the SIM's country ISO. Only when that is null or empty does it reverse-geocode the
     * last known location of the best enabled coarse provider. It reads the activity through
     * `platformEnvironment`, so `init` must have run first.
     */
    public static String getCurrentCountryISO()
    {
        String countryCode = "";

        TelephonyManager tm = (TelephonyManager) platformEnvironment.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getSimCountryIso();

        if (!Strings.isNullOrEmpty(countryCode))
        {
            log.debug("Country code from SIM " + countryCode);
        }
        else
        {
            Geocoder gcd = new Geocoder(platformEnvironment.getCurrentActivity().getApplicationContext());
            LocationManager lm = (LocationManager) platformEnvironment.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
            
            Criteria bestCrit = new Criteria();
            bestCrit.setAccuracy(Criteria.ACCURACY_COARSE);
            // With enabledOnly set to true, null means no enabled provider fits the criteria; the
            // method then stores and returns "" without geocoding.
            String bestProv = lm.getBestProvider(bestCrit, true);
            if (null == bestProv)
            {
                log.error("Unable to obtain a country code! Provider is null");
                deviceCountry = "";
                return deviceCountry;
            }
            
            // Only a cached fix is used and no new one is requested, so a null result skips the
            // geocoder and leaves the SIM value in place.
            Location loc = lm.getLastKnownLocation(bestProv);
            if (null != loc)
            {
                log.debug("Location obtained with (Latitude,Longitude) ({}, {})", loc.getLatitude(), loc.getLongitude() );
                try
                {
                    // One address is enough for its country. An `IOException` from the geocoder is
                    // logged, and the code keeps the SIM value.
                    List<Address> retLst = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (null != retLst && retLst.size() > 0)
                    {
                        Address addr = retLst.get(0);
                        log.debug("Address=" + addr);
                        countryCode = addr.getCountryCode();
                        log.debug("Country code from location: " + countryCode);
                    }
                }
                catch (IOException e)
                {
                    log.catching(e);
                }
            }
            else
            {
                log.error("Unable to obtain a country code! Location is null");
            }
        }

        // Every path that gets here is normalised: null becomes "" and anything else is
        // lowercased, so a SIM value of "DE" is stored as "de".
        if (countryCode == null)
            countryCode = "";
        else
            countryCode = countryCode.toLowerCase();

        deviceCountry = countryCode;
        return deviceCountry;
    }

    /**
     * While already initialized, calls are ignored even if their arguments differ; after `destroy`
     * a new call takes effect. The environment must be non-null, while callbacks, URL and build
     * type are stored as given.
     */
    public static void init(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String serverURL, String gameBuildType)
    {
        if (initialized)
        {
            log.warn("Already initialized - ignore");
        }
        else
        {
            Preconditions.checkNotNull(platformEnvironment, "platformEnvironment == null");

            Gifting.platformEnvironment = platformEnvironment;
            initialized = true;
            androidID = Settings.Secure.getString(platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            log.debug("ANDROID_ID: {}", androidID);
            log.debug("Using server url: {}", serverURL);
            Gifting.gameBuildType = gameBuildType;
            Gifting.serverURL = serverURL;
            Gifting.callbacks = callbacks;
        }
    }

    /**
     * Hands the start to the activity's UI thread, so it may be called from any thread. It throws
     * if `init` has not run.
     */
    public static void launch()
    {
        log.entry();

        assertInitialized();

        final Activity activity = platformEnvironment.getCurrentActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(activity, GiftingActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Allows one request at a time. A call made while `http` is set only logs an error and
     * returns, and the response callback clears `http` whatever the response says.
     */
    public static void markUsed(String code)
    {
        log.entry(code);

        if (http != null)
        {
            log.error("HTTP request exists! Ignoring MarkUsed call");
            return;
        }
        http = new Http();

        // A null result from the builder, returned when building failed, is passed to `Query`
        // unchanged.
        String data = prepareMarkUsedPostData(code);
        http.Query(serverURL + "Gifting_Code/", data, new Http.CallBack()
        {
            public void done(String response)
            {
                http = null;
            }
        }, platformEnvironment.getCurrentActivity().getApplicationContext());
    }

    /**
     * Sends ten posts for one fixed code, each with its own fresh random id from
     * `preparePingPostData`. Responses are ignored, and the method does not check the initialized
     * flag.
     */
    public static void massPingServer()
    {
        log.entry();

        String code = "ALEX39AXK2";
        
        for (int i = 0; i < 10; ++i)
        {
            // Each ping has its own Http and leaves http, markUsed's pending request, alone.
            Http ping = new Http();

            String data = preparePingPostData(code);
            ping.Query(serverURL + "Gifting_Code/", data, new Http.CallBack()
            {
                public void done(String response)
                {
                }
            }, platformEnvironment.getCurrentActivity().getApplicationContext());
        }
        log.exit();
    }

    /**
     * Forwards the campaign name unchanged; a null name throws `NullPointerException` through
     * `Preconditions`.
     */
    static void onCampaignClicked(String campaignName)
    {
        log.entry();

        assertInitialized();
        Preconditions.checkNotNull(campaignName, "campaignName == null");

        if (callbacks != null)
        {
            callbacks.onCampaignClicked(campaignName);
        }

    }

    static void onCloseGifting()
    {
        log.entry();

        assertInitialized();

        if (callbacks != null)
        {
            callbacks.onCloseGifting();
        }
    }

    /**
     * Builds code|errorCode|message|country, where the campaign argument is not part of the
     * string. For example, code "ABC", error 3, message "expired" and country "us" give
     * "ABC|3|expired|us". A null code formats as "null".
     */
    static void onGiftingFailure(String code, String campaign, int errorCode, String message)
    {
        log.entry();

        assertInitialized();
        Preconditions.checkNotNull(message, "message == null");

        final String result = String.format(Locale.ENGLISH, "%s|%s|%s|%s", code, errorCode, message, deviceCountry);

        if (callbacks != null)
        {
            callbacks.onGiftingFailure(result);
        }
    }

    /**
     * All four values must be non-null; the code is recorded as redeemed before the callback runs,
     * so it is recorded even when no callbacks are set.
     */
    static void onGiftingSuccess(String code, String campaign, String type, String amount)
    {
        log.entry(code, campaign, type, amount);
        assertInitialized();

        Preconditions.checkNotNull(code, "code == null");
        Preconditions.checkNotNull(campaign, "campaign == null");
        Preconditions.checkNotNull(type, "type == null");
        Preconditions.checkNotNull(amount, "amount == null");

        // Produces code|campaign|type|amount|country. Fields are not escaped, so a '|' inside
        // any value adds a field for the receiver.
        final String result = String.format(Locale.ENGLISH, "%s|%s|%s|%s|%s", code, campaign, type, amount, deviceCountry);
        RedeemedCodeMap.put(code, 1);

        if (callbacks != null)
        {
            callbacks.onGiftingSuccess(result);
        }
    }

    /**
     * Builds the JSON body for marking a code used: identity, package name, `versionCode`, build
     * type, country, language, maker and model, and a millisecond timestamp. Any exception, such
     * as a failed package lookup or a JSON error, is logged and makes the method return null.
     */
    public static String prepareMarkUsedPostData(String code)
    {
        JSONObject messageJSON = new JSONObject();
        try
        {
            Context context = platformEnvironment.getCurrentActivity().getApplicationContext();
            String packageName = context.getPackageName();
            String idType = "g";

            String id = currGWalletId;
            // A null or empty wallet id falls back to the Android ID, and idtype records which of
            // the two was sent.
            if (Strings.isNullOrEmpty(currGWalletId))
            {
                 id = androidID;
                 idType = "a";
            }

            messageJSON.put("used", true);
            messageJSON.put("code", code);
            messageJSON.put("id", id);
            messageJSON.put("idtype", idType); //a for android ID, g - for google wallet ID
            messageJSON.put("game", packageName);
            messageJSON.put("ver", context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
            messageJSON.put("build", gameBuildType);
            messageJSON.put("country", deviceCountry);
            messageJSON.put("lang", java.util.Locale.getDefault().getLanguage());
            messageJSON.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            messageJSON.put("timestamp", System.currentTimeMillis());
        }
        catch(Exception e)
        {
            log.catching(e);
            return null;
        }
        return messageJSON.toString();
    }

    /**
     * Has the same fields as `prepareMarkUsedPostData` minus "used", plus "campaign" set to 1. The
     * "id" field carries a random five-digit string, while "idtype" still follows the
     * wallet-or-Android-ID choice.
     */
    public static String preparePingPostData(String code)
    {
        JSONObject messageJSON = new JSONObject();
        try
        {
            Context context = platformEnvironment.getCurrentActivity().getApplicationContext();
            String packageName = context.getPackageName();
            String idType = "g";
            
            String id = currGWalletId;
            if (Strings.isNullOrEmpty(currGWalletId))
            {
                id = androidID;
                idType = "a";
            }

            // Appends five digits from 0 to 9; a draw of 0,4,4,9,1 gives "04491", and leading
            // zeros are kept because the id is a string.
            Random rnd = new Random();
            String randomId = "";
            for (int i = 0; i < 5; ++i)
            {
                int rand = rnd.nextInt(10);
                randomId = randomId + rand;
            }

            messageJSON.put("code", code);
            messageJSON.put("id", randomId);
            messageJSON.put("idtype", idType); //a for android ID, g - for google wallet ID
            messageJSON.put("game", packageName);
            messageJSON.put("ver", context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
            messageJSON.put("build", gameBuildType);
            messageJSON.put("country", deviceCountry);
            messageJSON.put("lang", java.util.Locale.getDefault().getLanguage());
            messageJSON.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            messageJSON.put("timestamp", System.currentTimeMillis());
            messageJSON.put("campaign", 1);
        }
        catch(Exception e)
        {
            log.catching(e);
            return null;
        }
        return messageJSON.toString();
    }

    /**
     * Passing null or "" makes later requests fall back to the Android ID.
     */
    public static void setGWalletID(String id)
    {
        log.entry(id);
        currGWalletId = id;
    }

    /**
     * Implemented by the host. The success and failure methods receive the '|'-joined strings
     * built in `onGiftingSuccess` and `onGiftingFailure`.
     */
    public static interface Callbacks
    {
        public void onCampaignClicked(String campaignName);

        public void onCloseGifting();

        public void onGiftingFailure(String result);

        public void onGiftingSuccess(String result);
    }
}
