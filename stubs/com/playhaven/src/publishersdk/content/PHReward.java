// Stand-in for the PlayHaven SDK (ad service): a reward that a content unit unlocked.
package com.playhaven.src.publishersdk.content;

public class PHReward {
    public final String name;
    public final int quantity;

    public PHReward(String name, int quantity) {
        this.name = name;
        this.quantity = quantity;
    }
}
