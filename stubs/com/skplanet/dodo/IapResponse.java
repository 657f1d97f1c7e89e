// Stand-in for the T store IAP plugin's response (SK Planet's billing service): the JSON content
// of one answer.
package com.skplanet.dodo;

public class IapResponse {
    private final String mContent;

    public IapResponse(String content) {
        mContent = content;
    }

    public String getContentToString() {
        return mContent;
    }
}
