// Stand-in for the Fortumo SDK's payment screen (Fortumo's carrier billing service): no carrier
// bills here, so the payment ends failed; the stand-in never takes money. Only a test may set a
// Biller that answers a payment otherwise; a non-consumable it bills is kept as paid (MpUtils),
// and with no Biller set, nothing is.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public class MpActivity extends Activity {
    private static Biller sBiller;

    /** Answers a payment in the user's place, with one of MpUtils.MESSAGE_STATUS_*. */
    public interface Biller {
        int pay(String productName);
    }

    public static void setBiller(Biller biller) {
        sBiller = biller;
        if (biller == null) {
            MpUtils.sBilled.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String productName = request.getStringExtra("product_name");
        int status = sBiller == null ? MpUtils.MESSAGE_STATUS_FAILED : sBiller.pay(productName);
        if (status == MpUtils.MESSAGE_STATUS_BILLED && !request.getBooleanExtra("consumable", false)) {
            MpUtils.sBilled.add(Arrays.asList(request.getStringExtra("service_id"), productName));
        }
        setResult(RESULT_OK, new Intent().putExtra("billing_status", status));
        finish();
    }
}
