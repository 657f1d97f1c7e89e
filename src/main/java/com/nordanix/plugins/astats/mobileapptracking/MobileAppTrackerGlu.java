/*
 * Static bridge to the MobileAppTracker SDK for a Unity app, plus a SharedPreferences store for
 * per-event handled flags and a cumulative time value. init must run first with non-empty keys. It
 * opens the "astats_mat" preferences and then, on the UI thread, builds the tracker and reports
 * install and open. Until then, every tracking call does nothing, the getters return false or 0
 * and the setters write nothing. All state is static and shared by every caller.
 */
package com.nordanix.plugins.astats.mobileapptracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AStats;
import com.nordanix.plugins.astats._amiscutils.AndroidUtils;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class MobileAppTrackerGlu
{
    private static final XLogger log;
    private static final String ADVERTISER_ID = "YOUR_MAT_ADVERTISER_ID";
    private static MobileAppTracker mobileAppTracker;
    
    private static final String EVENT_PROPERTY_PREFIX = "handled_";
    private static final String TIME_PROPERTY = "time";
    /**
     * Null until init succeeds with both keys. It stores one boolean per handled event under the
     * prefixed name, and the cumulative time as a long under "time".
     */
    private static SharedPreferences properties;
    
    /**
     * For example, "tutorial_done" maps to "handled_tutorial_done".
     */
    private static String getEventPropertyName(String eventName)
    {
        return EVENT_PROPERTY_PREFIX + eventName;
    }
    
    static
    {
        log = XLoggerFactory.getXLogger(MobileAppTrackerGlu.class);
    }
    
    public static long getCumulativeTime()
    {
        log.entry();
        
        long time = 0;
        if(properties != null)
        {
            time = properties.getLong(TIME_PROPERTY, 0);
        }
        
        log.exit(time);
        return time;
    }
    
    /**
     * With an empty package name or conversion key, init only logs warnings and leaves all state
     * null. Otherwise a missing Unity activity throws IllegalStateException before anything is
     * set, because that check sits outside the try.
     */
    public static void init(final String packageName, final String conversionKey)
    {
        log.entry(packageName, conversionKey);
        
        if(TextUtils.isEmpty(packageName) == true || TextUtils.isEmpty(conversionKey) == true)
        {
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("**********                WARNING                **********");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("MAT is disabled, because no keys were passed in.");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
            log.warn("***********************************************************");
        }
        else
        {
            final Context context = UnityPlayer.currentActivity;
            if(context == null)
            {
                throw new IllegalStateException("No current activity");
            }
            
            // Preferences are opened before the tracker, so the handled-flag and time methods work
            // even if tracker setup later fails.
            properties = context.getSharedPreferences("astats_mat", Context.MODE_PRIVATE);
        
            try
            {
                // The callable runs on the UI thread and this call waits for it. Any exception it
                // raises is caught below and logged; if the constructor threw, mobileAppTracker
                // keeps its previous value. Calling init again replaces the tracker and reports
                // install and open again.
                AndroidUtils.runOnUIThreadBlocking(UnityPlayer.currentActivity, new Callable<Object>()
                {
                    @Override
                    public Object call()
                    {
                        mobileAppTracker = new MobileAppTracker(context, ADVERTISER_ID, conversionKey);
                        mobileAppTracker.setDebugMode(AStats.isDebug());
                        mobileAppTracker.setPackageName(packageName);
                        mobileAppTracker.trackInstall();
                        // trackOpens runs after the field is assigned, so its null check passes
                        // and "open" is reported right after install.
                        trackOpens();
                        return null;
                    }
                });
            }
            catch(Exception ex)
            {
                log.error("Failed to initialize MobileAppTracking", ex);
            }
        }
    }
    
    public static boolean isEventHandled(String eventName)
    {
        log.entry(eventName);
        
        boolean status = false;
        if(properties != null)
        {
            final String propertyName = getEventPropertyName(eventName);
            status = properties.getBoolean(propertyName, false);
        }
        
        log.exit(status);
        return status;
    }
    
    public static void setCumulativeTime(long time)
    {
        log.entry(time);
        
        if(properties != null)
        {
            SharedPreferences.Editor editor = properties.edit();
            editor.putLong(TIME_PROPERTY, time);
            // commit writes the change before returning, so a following getCumulativeTime sees the
            // new value.
            editor.commit();
        }
    }
    
    public static void setEventHandled(String eventName, boolean status)
    {
        log.entry(eventName, status);
        
        if(properties != null)
        {
            SharedPreferences.Editor editor = properties.edit();
            
            final String propertyName = getEventPropertyName(eventName);
            // Clearing removes the key instead of storing false. isEventHandled reads a missing
            // key as false, so both give the same answer.
            if(status == true)
            {
                editor.putBoolean(propertyName, true);
            }
            else
            {
                editor.remove(propertyName);
            }
            editor.commit();
        }
    }
    
    public static void trackAction(String eventName)
    {
        log.entry(eventName);
        
        // Before init the empty-name check is skipped as well, so an empty name is silently
        // ignored rather than rejected.
        if(mobileAppTracker != null)
        {
            if(TextUtils.isEmpty(eventName) == true)
            {
                throw new IllegalArgumentException("eventName cannot be empty");
            }
        
            mobileAppTracker.trackAction(eventName);
        }
    }
    
    public static void trackOpens()
    {
        log.entry();
        
        if(mobileAppTracker != null)
        {
            mobileAppTracker.trackAction("open");
        }
    }
    
    /**
     * Receipt data and signature are passed to the SDK unchanged, along with the price and
     * currency.
     */
    public static void trackPurchase(String eventName, double price, String currency, String receiptData, String receiptSig)
    {
        log.entry(eventName, price, currency, receiptData, receiptSig);
        
        if(mobileAppTracker != null)
        {
            mobileAppTracker.trackAction(eventName, price, currency, receiptData, receiptSig);
        }
    }

    public static void trackRevenue(String eventName, double value, String currency)
    {
        log.entry(eventName, value, currency);
        
        if(mobileAppTracker != null)
        {
            mobileAppTracker.trackAction(eventName, value, currency);
        }
    }
}
