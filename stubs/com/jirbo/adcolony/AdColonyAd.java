// Stand-in for the AdColony SDK 2.x (video ad service): an ad, as the listeners see it; shown once
// its video has played.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean mShown;

    public boolean shown() {
        return mShown;
    }
}
