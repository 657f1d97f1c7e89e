/*
 * Gathers a one-time snapshot of device, locale, telephony and app-version facts from an Android
 * Context and exposes it through read-only getters. The static create method is the only way to
 * build an instance. It fills each field in its own try/catch, so a failed lookup logs an error,
 * leaves that field null and lets the rest continue. The rooted and Glu-device flags come from the
 * caller rather than being detected here.
 */
package com.nordanix.plugins.astats.kontagent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DeviceAndPackageInfo
{
    /**
     * Country starts from the default locale and is replaced by a telephony value only when that
     * value is non-empty. For example, an empty network ISO and a SIM ISO of "fr" give "fr". If
     * both are empty or null, the locale's country is kept, and it may itself be an empty string.
     */
    public static DeviceAndPackageInfo create(Context context, boolean rooted, boolean gluDevice)
    {
        XLogger log = XLoggerFactory.getXLogger(DeviceAndPackageInfo.class);
        
        DeviceAndPackageInfo dapInfo = new DeviceAndPackageInfo();
        
        try
        {
            // If the package lookup fails, the version stays null, and Kontagent.toParams then
            // leaves out the "ver" entry.
            dapInfo.mPackageVersionName = DeviceAndPackageInfo.getPackageVersionName(context);
        }
        catch(Exception e)
        {
            log.error("Failed to get app version", e);
        }
        
        dapInfo.mRooted = rooted;
        dapInfo.mGluDevice = gluDevice;
        
        try
        {
            dapInfo.mAndroidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        }
        catch(Exception e)
        {
            log.error("Failed to get android ID", e);
        }
        
        dapInfo.mCountry = Locale.getDefault().getCountry();
        dapInfo.mLanguage = Locale.getDefault().getLanguage();
        
        // Without a telephony service, the device ID stays null and the country stays as taken
        // from the locale.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            try
            {
                // The device ID is requested only when READ_PHONE_STATE is granted to this process
                // or its caller. Otherwise it stays null and Kontagent leaves "device_id" out of
                // its session-start data.
                if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    dapInfo.mDeviceId = tm.getDeviceId();
                }
            }
            catch(Exception e)
            {
                log.error("Failed to get device ID", e);
            }
            
            String networkCountryIso = null;
            try
            {
                networkCountryIso = tm.getNetworkCountryIso();
                
            }
            catch(Exception e)
            {
                log.error("Failed to get network country ISO", e);
            }
            
            String simCountryIso = null;
            try
            {
                simCountryIso = tm.getSimCountryIso();
            }
            catch(Exception e)
            {
                log.error("Failed to get SIM country ISO", e);
            }
            
            // Network country takes precedence over SIM country, which overrides the locale's
            if (networkCountryIso != null && networkCountryIso.length() > 0)
            {
                dapInfo.mCountry = networkCountryIso;
            }
            else if(simCountryIso != null && simCountryIso.length() > 0)
            {
                dapInfo.mCountry = simCountryIso;
            }
        }
        
        try
        {
            dapInfo.mOSVersion = Build.VERSION.RELEASE;
        }
        catch(Exception e)
        {
            log.error("Failed to get OS version", e);
        }
        
        try
        {
            dapInfo.mDeviceVersion = Build.MODEL;
        }
        catch(Exception e)
        {
            log.error("Failed to get device version", e);
        }
        
        return dapInfo;
    }
    
    /**
     * Looks up this app's own package with no flags; NameNotFoundException propagates to create,
     * which logs it.
     */
    private static String getPackageVersionName(Context context) throws NameNotFoundException
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        return info.versionName;
    }
    
    /**
     * Private, so instances come only from create with their fields filled in.
     */
    private DeviceAndPackageInfo()
    {
    }
    
    public String getAndroidId()
    {
        return mAndroidId;
    }

    public String getCountry()
    {
        return mCountry;
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }
    
    public String getDeviceVersion()
    {
        return mDeviceVersion;
    }
    
    public String getLanguage()
    {
        return mLanguage;
    }

    public String getOSVersion()
    {
        return mOSVersion;
    }
    
    public String getPackageVersionName()
    {
        return mPackageVersionName;
    }
    
    public boolean isGluDevice()
    {
        return mGluDevice;
    }
    
    public boolean isRootedDevice()
    {
        return mRooted;
    }
    
    /**
     * These fields are written only inside create, and any String field may be null when its
     * lookup failed or was skipped.
     */
    private String mAndroidId;
    private String mCountry;
    private String mDeviceId;
    private String mDeviceVersion;
    private String mLanguage;
    private String mOSVersion;
    private String mPackageVersionName;
    private boolean mRooted;
    private boolean mGluDevice;
}
