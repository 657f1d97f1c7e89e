package com.nordanix.plugins.aads;

/**
 * A reward granted by an ad network, for example for a watched video.
 */
public interface Reward {
    int getAmount();
}
