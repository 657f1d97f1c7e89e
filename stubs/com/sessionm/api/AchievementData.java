// Stand-in for the SessionM SDK (rewards for actions in the app): an achievement earned by a
// logged action.
package com.sessionm.api;

public class AchievementData {
    private final String mAction;
    private final String mMessage;
    private final String mName;
    private final boolean mCustom;
    private final int mMpointValue;

    AchievementData(String action, String message, String name, boolean custom, int mpointValue) {
        mAction = action;
        mMessage = message;
        mName = name;
        mCustom = custom;
        mMpointValue = mpointValue;
    }

    public String getAction() {
        return mAction;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getName() {
        return mName;
    }

    public boolean isCustom() {
        return mCustom;
    }

    public int getMpointValue() {
        return mMpointValue;
    }
}
