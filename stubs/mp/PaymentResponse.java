// Stand-in for the Fortumo SDK (Fortumo's carrier billing service): the payment screen's result.
package mp;

import android.content.Intent;

public class PaymentResponse {
    private final Intent mData;

    public PaymentResponse(Intent data) {
        mData = data;
    }

    /** One of MpUtils.MESSAGE_STATUS_*. */
    public int getBillingStatus() {
        return mData.getIntExtra("billing_status", MpUtils.MESSAGE_STATUS_NOT_SENT);
    }

    public long getMessageId() {
        return mData.getLongExtra("message_id", 0);
    }
}
