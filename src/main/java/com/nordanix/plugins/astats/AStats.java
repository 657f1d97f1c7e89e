package com.nordanix.plugins.astats;

import android.os.Environment;

import java.io.File;

/**
 * Settings shared by the stats plug-ins.
 */
public class AStats
{
    /**
     * Debug mode is on when a file named .gludebug exists at the root of external storage, the
     * same file that Kontagent reads its mode override from. The check runs on every call.
     */
    public static boolean isDebug()
    {
        return new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
    }
}
