// Stand-in for the Fortumo SDK (Fortumo's carrier billing service): a payment request, and the
// Intent that opens its payment screen (MpActivity).
package mp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRequest {
    private final Bundle mExtras;

    private PaymentRequest(Bundle extras) {
        mExtras = extras;
    }

    public Intent toIntent(Context context) {
        return new Intent(context, MpActivity.class).putExtras(mExtras);
    }

    public static class PaymentRequestBuilder {
        private final Bundle mExtras = new Bundle();

        public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
            mExtras.putString("service_id", serviceId);
            mExtras.putString("in_app_secret", inAppSecret);
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            mExtras.putString("product_name", productName);
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            mExtras.putString("display_string", displayString);
            return this;
        }

        public PaymentRequestBuilder setConsumable(boolean consumable) {
            mExtras.putBoolean("consumable", consumable);
            return this;
        }

        public PaymentRequestBuilder setIcon(int iconId) {
            mExtras.putInt("icon", iconId);
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(mExtras);
        }
    }
}
