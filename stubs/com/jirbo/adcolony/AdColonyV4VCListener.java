// Stand-in for the AdColony SDK 2.x (video ad service): the listener for rewards of paid zones.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
