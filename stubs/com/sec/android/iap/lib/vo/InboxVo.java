// Stand-in for the Samsung IAP helper library (Samsung's billing service): one purchased item of
// the inbox, which this stand-in never lists.
package com.sec.android.iap.lib.vo;

public class InboxVo {
    public String dump() {
        return "InboxVo";
    }
}
