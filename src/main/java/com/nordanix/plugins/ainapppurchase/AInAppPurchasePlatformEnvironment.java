/*
 * Gives the adapters the build properties and the current Activity.
 */
package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

public interface AInAppPurchasePlatformEnvironment {

  PropertiesReader getBuildProperties();

  Activity getCurrentActivity();
}
