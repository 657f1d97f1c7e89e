// Stand-in for the Fortumo SDK (Fortumo's carrier billing service): payment statuses, and the
// status of a non-consumable, which is never paid here.
package mp;

import android.content.Context;

public class MpUtils {
    public static final int MESSAGE_STATUS_NOT_SENT = 0;
    public static final int MESSAGE_STATUS_PENDING = 1;
    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String inAppSecret,
            String productName) {
        return MESSAGE_STATUS_NOT_SENT;
    }
}
