// Stand-in for the Amazon IAP SDK (Amazon's billing service): the Appstore user.
package com.amazon.device.iap.model;

public class UserData {
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
