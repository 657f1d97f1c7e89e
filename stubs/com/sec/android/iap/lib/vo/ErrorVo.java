// Stand-in for the Samsung IAP helper library (Samsung's billing service): a call's result,
// code 0 for success, 1 for a payment the user cancelled.
package com.sec.android.iap.lib.vo;

public class ErrorVo {
    private final int mErrorCode;
    private final String mErrorString;
    private final String mExtraString;

    public ErrorVo(int errorCode, String errorString, String extraString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
        mExtraString = extraString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public String getExtraString() {
        return mExtraString;
    }

    public String dump() {
        return "ErrorCode: " + mErrorCode + ", ErrorString: " + mErrorString + ", ExtraString: " + mExtraString;
    }
}
