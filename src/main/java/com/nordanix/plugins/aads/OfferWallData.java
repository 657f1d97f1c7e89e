/*
 * Immutable pairing of an OfferWall with its icon string, passed in lists to VideoAds.init.
 */
package com.nordanix.plugins.aads;

public class OfferWallData {

    private final OfferWall mOfferWall;
    private final String mIcon;

    public OfferWallData(OfferWall offerWall, String icon) {
        mOfferWall = offerWall;
        mIcon = icon;
    }

    public String getIcon() {
        return mIcon;
    }

    public OfferWall getOfferWall() {
        return mOfferWall;
    }
}
