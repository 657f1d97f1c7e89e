// Stand-in for Flurry's ads SDK (video ad service): the ad types.
package com.flurry.android;

public enum FlurryAdType {
    VIDEO_TAKEOVER
}
