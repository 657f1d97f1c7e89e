/*
 * Holds a snapshot of the session user: the constructor reads the point balance, the unclaimed
 * achievement count and value, and the opt-out flag once, and the getters return those fields
 * unchanged. The constructor is package-private, so only code in this package creates one from an
 * SDK User.
 */
package com.nordanix.plugins.aads.sessionm;

import com.sessionm.api.User;

/**
 * The session user's points and unclaimed achievements, copied when the SDK reported them.
 */
public class UserInfo
{
    //
    // MEMBERS
    //

    private final int _pointBalance;
    private final int _unclaimedAchievementCount;
    private final int _unclaimedAchievementValue;
    private final boolean _optedOut;

    //
    // METHODS
    //

    UserInfo(final User user)
    {
        _pointBalance = user.getPointBalance();
        _unclaimedAchievementCount = user.getUnclaimedAchievementCount();
        _unclaimedAchievementValue = user.getUnclaimedAchievementValue();
        _optedOut = user.isOptedOut();
    }

    public int getPointBalance()
    {
        return _pointBalance;
    }

    public int getUnclaimedAchievementCount()
    {
        return _unclaimedAchievementCount;
    }

    public int getUnclaimedAchievementValue()
    {
        return _unclaimedAchievementValue;
    }

    public boolean isOptedOut()
    {
        return _optedOut;
    }
}
