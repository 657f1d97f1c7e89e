// Stand-in for the Fortumo SDK (Fortumo's carrier billing service): payment statuses, and the
// status of a non-consumable, which is billed only once a test's Biller has paid for it on the
// payment screen (MpActivity).
package mp;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MpUtils {
    public static final int MESSAGE_STATUS_NOT_SENT = 0;
    public static final int MESSAGE_STATUS_PENDING = 1;
    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;
    /** The non-consumables billed, as [service id, product name]. */
    static final Set<List<String>> sBilled = new HashSet<List<String>>();

    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String inAppSecret,
            String productName) {
        return sBilled.contains(Arrays.asList(serviceId, productName)) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_NOT_SENT;
    }
}
