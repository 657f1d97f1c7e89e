package com.nordanix.plugins.aads.util;

/**
 * Decides whether an interstitial may be shown now, and learns when one was shown.
 */
public abstract class AdTimer
{
    public abstract boolean canShow(String placement);

    public abstract void onShown(String placement);
}
