// Stand-in for Flurry's ads SDK (video ad service): the ad sizes.
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
