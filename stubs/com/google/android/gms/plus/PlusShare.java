// Stand-in for Google Play services (Google+): the share screen's intent, carrying what is shared.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            mIntent.putExtra("call_to_action_label", label).putExtra("call_to_action_url", uri)
                    .putExtra("call_to_action_deep_link_id", deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra("content_url", uri);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        /**
         * The intent is returned without any check; the real builder rejects a call-to-action that
         * has no content URL or deep link.
         */
        public Intent getIntent() {
            return mIntent;
        }
    }
}
