// Stand-in for the Fortumo SDK's payment screen (Fortumo's carrier billing service): no carrier
// bills here, so the payment ends failed; the stand-in never takes money.
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("billing_status", MpUtils.MESSAGE_STATUS_FAILED));
        finish();
    }
}
