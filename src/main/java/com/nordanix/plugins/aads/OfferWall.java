package com.nordanix.plugins.aads;

/**
 * An offer wall that the video ads screen can open: Advertising's network or TrialPay.
 */
public interface OfferWall {
    void launchOfferWall();
}
