/*
 * Holds a snapshot of one unclaimed achievement: the constructor reads the action, message, name,
 * custom flag and point value from the SDK object once, and the getters only return those fields.
 * The constructor is package-private, so only code in this package builds one.
 */
package com.nordanix.plugins.aads.sessionm;

import com.sessionm.api.AchievementData;

/**
 * An achievement the user has earned and not claimed yet, as the SDK reported it.
 */
public class AchievementInfo
{
    //
    // MEMBERS
    //

    private final String _action;
    private final String _message;
    private final String _name;
    private final boolean _custom;
    private final int _mPointValue;

    //
    // METHODS
    //

    AchievementInfo(final AchievementData achievement)
    {
        _action = achievement.getAction();
        _message = achievement.getMessage();
        _name = achievement.getName();
        _custom = achievement.isCustom();
        _mPointValue = achievement.getMpointValue();
    }

    public String getAction()
    {
        return _action;
    }

    public String getMessage()
    {
        return _message;
    }

    public int getMPointValue()
    {
        return _mPointValue;
    }

    public String getName()
    {
        return _name;
    }

    public boolean isCustom()
    {
        return _custom;
    }
}
