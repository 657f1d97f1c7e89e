/*
 * Wraps the com.kontagent analytics library. create resolves the key and mode, the constructor
 * snapshots device data through DeviceAndPackageInfo, and init sets debug logging, starts a
 * session and sends device information. Custom events and revenue both pass through toParams,
 * which turns alternating key/value arrays into a map and adds a JSON "data" entry with device
 * facts plus any caller data. App start, session start and session stop are sent as custom events
 * with fixed parameters, placed around the library's own session calls.
 */
package com.nordanix.plugins.astats.kontagent;

import android.os.Environment;

import com.nordanix.plugins.astats.AStatsPlatformEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Kontagent
{
    private static final XLogger sLog = XLoggerFactory.getXLogger(Kontagent.class);
    
    private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
    
    /**
     * A non-empty config is used as is. Otherwise the KONTAGENT_MODE property from the .gludebug
     * file on external storage is used if present. Failing both, the empty or null config passes
     * through and the constructor turns it into "production", so config "" with no debug file
     * gives "production". The returned instance has already run init, so a session is open.
     */
    public static Kontagent create(final AStatsPlatformEnvironment platformEnvironment, Properties astatsProperties, boolean amisDeviceRooted, String config, boolean enableDebugLogging)
    {
        String kontagentKey = astatsProperties.getProperty("ASTATS_KONTAGENT_KEY");
        
        String mode = config;
        if (mode == null || mode.length() == 0)
        {
            mode = null;
            try
            {
                mode = readModeOverride();
            }
            catch(IOException ex)
            {
                sLog.warn("Failed to read mode override", ex);
            }
            
            if (mode != null)
            {
                sLog.debug("Using .gludebug Kontagent Mode override: {}", mode);
            }
            else
            {
                mode = config;
            }
        }
        
        Kontagent kontagent = new Kontagent(platformEnvironment, kontagentKey, amisDeviceRooted, mode, enableDebugLogging);
        kontagent.init();
        return kontagent;
    }
    
    /**
     * Writes "key":"value" escaped as JSON strings, or "key":null for a null value.
     * For example, key ver and value 1.2 give "ver":"1.2". The caller adds the commas and braces.
     */
    private static void appendJsonEntry(StringBuilder builder, String key, String value)
    {
        String escKey = escape(key);
        builder.append("\"" + escKey + "\":");
        if(value != null)
        {
            String escValue = escape(value);
            builder.append("\"" + escValue + "\"");
        }
        else
        {
            builder.append("null");
        }
    }
    
    private static String escape(String value)
    {
        String quoted = JSONObject.quote(value);
        // JSONObject.quote returns the value escaped and wrapped in double quotes. Cutting the
        // first and last character leaves only the escaped body: input a"b becomes a\"b, and
        // appendJsonEntry adds its own quotes.
        return quoted.substring(1, quoted.length() - 1);
    }
    
    private static File getGluDebugFile()
    {
        return new File(Environment.getExternalStorageDirectory(), ".gludebug");
    }
    
    private static void putIfNotNull(Map<String, String> map, String key, String value)
    {
        if (value != null)
        {
            map.put(key, value);
        }
    }

    /**
     * Returns null when the file is absent, is a directory or lacks the key. The stream is closed
     * in finally even if loading throws, and any IOException reaches create.
     */
    private static String readModeOverride() throws IOException
    {
        String mode = null;
     
        File debugFile = getGluDebugFile();
        if (debugFile.exists() && debugFile.isFile())
        {   
            Properties properties = new Properties();
            InputStream is = new FileInputStream(debugFile);
            try
            {
                properties.load(is);
            }
            finally
            {
                is.close();
            }
            
            mode = properties.getProperty(GLUDEBUG_KEY_KONTAGENT_MODE);
        }
        
        return mode;
    }
    
    public Kontagent(AStatsPlatformEnvironment platformEnvironment, String kontagentKey, boolean amisDeviceRooted, String mode, boolean enableDebugLogging)
    {
        _platformEnvironment = platformEnvironment;
        _key = kontagentKey;
        if (mode != null && mode.length() > 0)
        {
            _mode = mode;
        }
        else
        {
            _mode = "production";
        }
        _debug = enableDebugLogging;
        // The current activity serves as the Context for device lookups, and the mere existence of
        // the .gludebug file sets the Glu-device flag.
        mDapInfo = DeviceAndPackageInfo.create(platformEnvironment.getCurrentActivity(), amisDeviceRooted, getGluDebugFile().exists());
        
        // Only non-null device values are kept, so the array holds twice the number of present
        // entries: ten strings when all four lookups succeed. Entry order follows HashMap
        // iteration and is not fixed.
        Map<String, String> defaultSessionParameters = new HashMap<String, String>();
        defaultSessionParameters.put("glu_device", mDapInfo.isGluDevice() ? "1" : "0");
        putIfNotNull(defaultSessionParameters, "aid", mDapInfo.getAndroidId());
        putIfNotNull(defaultSessionParameters, "device_id", mDapInfo.getDeviceId());
        putIfNotNull(defaultSessionParameters, "country", mDapInfo.getCountry());
        putIfNotNull(defaultSessionParameters, "language", mDapInfo.getLanguage());
        // Flattened as alternating key/value entries
        mSessionStartData = new String[defaultSessionParameters.size() * 2];
        int i = 0;
        for(Map.Entry<String, String> entry : defaultSessionParameters.entrySet())
        {
            mSessionStartData[i] = entry.getKey();
            mSessionStartData[i + 1] = entry.getValue();
            i += 2;
        }
    }

    public void destroy()
    {
        this.stopSession();
    }

    /**
     * Starts the session with appStart true, so APP_START is logged before SESSION_START. Device
     * information is sent, with a null argument, only after both events.
     */
    public void init()
    {
        sLog.entry();
        if (_debug)
        {
            com.kontagent.Kontagent.enableDebug();
        }
        else
        {
            com.kontagent.Kontagent.disableDebug();
        }
        startSessionImpl(true);
        com.kontagent.Kontagent.sendDeviceInformation(null);
    }

    public void logEvent(String eventName)
    {
        sLog.entry(eventName);
        logEventImpl(eventName, null, null);
    }

    public void logEvent(String eventName, String[] parameters, String[] data)
    {
        sLog.entry(eventName, parameters, data);
        logEventImpl(eventName, parameters, data);
    }
    
    private void logEventImpl(String eventName, String[] parameters, String[] data)
    {
        Map<String, String> params = toParams(parameters, data);
        sLog.debug("customEvent({}, {})", eventName, params);
        com.kontagent.Kontagent.customEvent(eventName, params);
    }

    public void startSession()
    {
        sLog.entry();
        startSessionImpl(false);
    }
    
    private void startSessionImpl(boolean appStart)
    {
        // The library session is opened before any event is logged. APP_START is logged only for
        // the start from init, while SESSION_START is logged on every start and carries
        // mSessionStartData.
        com.kontagent.Kontagent.startSession(_key, _platformEnvironment.getCurrentActivity(), _mode);
        if (appStart)
        {
            logEventImpl("APP_START", new String[] { "st1", "APP", "st2", "APP_START" }, null);
        }
        logEventImpl("SESSION_START", new String[] { "st1", "APP", "st2", "SESSION_START" }, mSessionStartData);
    }

    public void stopSession()
    {
        sLog.entry();
        // SESSION_STOP is logged while the library session is still open, before the library's
        // stopSession closes it.
        logEventImpl("SESSION_STOP", new String[] { "st1", "APP", "st2", "SESSION_STOP" }, null);
        com.kontagent.Kontagent.stopSession();
    }

    // parameters and data hold alternating key/value entries; data is serialized as JSON under "data"
    private Map<String, String> toParams(String[] parameters, String[] data)
    {
        Map<String, String> params = new HashMap<String, String>();
        
        // Both arrays must have even length, since each step also reads index i + 1.
        if(parameters != null)
        {
            int i = 0;
            while(i < parameters.length)
            {
                params.put(parameters[i], parameters[i + 1]);
                i += 2;
            }
        }
        
        // A caller-supplied "data" parameter takes priority: the device JSON is not built and the
        // data array is ignored.
        if(!params.containsKey("data"))
        {
            // Example: rooted false, version 1.2, model X, OS 9 and data {"lvl","3"} give
            // {"jb":"0","ver":"1.2","device_version":"X","os_version":"9","lvl":"3"}. Null device
            // values are skipped, while a null data value is written as null.
            StringBuilder builder = new StringBuilder("{");
            Kontagent.appendJsonEntry(builder, "jb", mDapInfo.isRootedDevice() ? "1" : "0");
            
            if(mDapInfo.getPackageVersionName() != null)
            {
                builder.append(",");
                Kontagent.appendJsonEntry(builder, "ver", mDapInfo.getPackageVersionName());
            }
            
            if(mDapInfo.getDeviceVersion() != null)
            {
                builder.append(",");
                Kontagent.appendJsonEntry(builder, "device_version", mDapInfo.getDeviceVersion());
            }
            
            if(mDapInfo.getOSVersion() != null)
            {
                builder.append(",");
                Kontagent.appendJsonEntry(builder, "os_version", mDapInfo.getOSVersion());
            }

            if(data != null)
            {
                int i = 0;
                while(i < data.length)
                {
                    builder.append(",");
                    Kontagent.appendJsonEntry(builder, data[i], data[i + 1]);
                    i += 2;
                }
            }
            
            builder.append("}");
            params.put("data", builder.toString());
        }
        
        return params;
    }

    /**
     * Revenue goes to the library unchanged as an int, together with the same parameter map built
     * for events.
     */
    public void trackRevenue(int revenue)
    {
        sLog.entry(revenue);
        trackRevenueImpl(revenue, null, null);
    }

    public void trackRevenue(int revenue, String[] parameters, String[] data)
    {
        sLog.entry(revenue, parameters, data);
        trackRevenueImpl(revenue, parameters, data);
    }

    private void trackRevenueImpl(int revenue, String[] parameters, String[] data)
    {
        Map<String, String> params = toParams(parameters, data);
        sLog.debug("revenueTracking({}, {})", revenue, params);
        com.kontagent.Kontagent.revenueTracking(revenue, params);
    }
    
    private final AStatsPlatformEnvironment _platformEnvironment;
    private final String _key;
    private final String _mode;
    private final boolean _debug;
    private final DeviceAndPackageInfo mDapInfo;
    /**
     * Set once in the constructor and reused unchanged by every SESSION_START.
     */
    private String[] mSessionStartData;
}
