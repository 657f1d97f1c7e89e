package com.nordanix.plugins.ainapppurchase.common;

import android.content.Context;

import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Reads the build properties from the app's string resources named like the keys (see
 * res/values/strings_ainapppurchase.xml).
 */
public class PropertiesHelper implements PropertiesReader {
    private final Context _context;

    /**
     * externalPublicDirectory is not read: the properties decide the SKU mapping and what is
     * consumed, and a file there can be written by anyone.
     */
    public PropertiesHelper(Context appContext, File externalPublicDirectory) {
        _context = Preconditions.checkNotNull(appContext, "appContext == null");
    }

    @Override
    public String getProperty(String key) {
        int id = _context.getResources().getIdentifier(key, "string", _context.getPackageName());
        return id == 0 ? null : _context.getString(id);
    }
}
