// Stand-in for the AdColony SDK 2.x (video ad service): a video of a paid zone. It is available in
// a configured zone; show() plays it at once: started, the zone's reward, finished.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    private final String mZoneId;
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public int getAvailableViews() {
        return AdColony.sZones.contains(mZoneId) ? 1 : 0;
    }

    public void show() {
        mListener.onAdColonyAdStarted(this);
        boolean paid = AdColony.isZoneV4VC(mZoneId);
        AdColonyV4VCReward reward = new AdColonyV4VCReward(paid, paid ? AdColony.sZoneRewards.get(mZoneId) : 0);
        for (AdColonyV4VCListener listener : AdColony.sListeners.toArray(new AdColonyV4VCListener[0])) {
            listener.onAdColonyV4VCReward(reward);
        }
        mShown = true;
        mListener.onAdColonyAdAttemptFinished(this);
    }
}
