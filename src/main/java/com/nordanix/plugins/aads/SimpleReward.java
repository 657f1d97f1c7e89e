package com.nordanix.plugins.aads;

import com.google.common.base.Objects;

/**
 * A reward of a fixed amount from a video network for a placement. The values are stored as given.
 */
public class SimpleReward implements Reward {

    private final String mSource;
    private final int mAmount;
    private final String mPlacement;

    public SimpleReward(String source, int amount, String placement) {
        mSource = source;
        mAmount = amount;
        mPlacement = placement;
    }

    @Override
    public int getAmount() {
        return mAmount;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(SimpleReward.class)
                .add("source", mSource)
                .add("amount", mAmount)
                .add("placement", mPlacement)
                .toString();
    }
}
