package com.nordanix.plugins.ainapppurchase._amiscutils;

/**
 * The UI-thread helpers of aads, under the name this area imports.
 */
public class AndroidUtils extends com.nordanix.plugins.aads.util.AndroidUtils {
}
