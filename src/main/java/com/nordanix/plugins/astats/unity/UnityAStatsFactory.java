/*
 * Starts three analytics packages through static calls, each given the shared
 * UnityPlatformEnvironment instance and sandbox and debug flags; the Kontagent call first turns a
 * flat string array into Properties.
 */
package com.nordanix.plugins.astats.unity;

import com.nordanix.plugins.astats.adx.AdX;
import com.nordanix.plugins.astats.kontagent.Kontagent;
import com.nordanix.plugins.astats.nanigans.GluNanigans;

import java.util.Properties;

/**
 * This is a utility class used to initialize multiple analytics packages.
 *
 */
public class UnityAStatsFactory {

		public static void initAdX(boolean bSandBox, boolean bDebugMode) {
			AdX.init(UnityPlatformEnvironment.getInstance(), bSandBox, bDebugMode);
		}

		public static Kontagent initKontagent(String[] keyValues, boolean bSandBox, String appName, boolean bDebugMode) {
			// Returns the created Kontagent object to the caller, whereas the AdX and Nanigans
			// setups return nothing.
			return Kontagent.create(UnityPlatformEnvironment.getInstance(), toProperties(keyValues), bSandBox, appName, bDebugMode);
		}

		public static void initNanigans(String appid, String baseUrl, boolean bSandBox, boolean bDebugMode) {
			GluNanigans.init(UnityPlatformEnvironment.getInstance(), appid, baseUrl, bSandBox, bDebugMode);
		}

		// Pairs consecutive entries as key/value; a trailing odd entry is ignored.
		private static Properties toProperties(String[] keyValues) {
			Properties p = new Properties();
			// With five entries, len is 4, so pairs 0/1 and 2/3 are stored.
			int len = keyValues.length - (keyValues.length % 2);
			for (int i = 0; i < len; i += 2) {
				p.setProperty(keyValues[i], keyValues[i + 1]);
			}
			return p;
		}
}
