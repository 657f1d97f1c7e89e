// Stand-in for the AdColony SDK 2.x (video ad service): an ad, as the listeners see it.
package com.jirbo.adcolony;

public class AdColonyAd {
}
