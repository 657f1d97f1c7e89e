// Stand-in for the Facebook Android SDK 3.x (sign-in service): the feed and app-request
// dialogs. The dialog shows what it was given; its positive button posts it to the local user's
// feed or sends the request (kept in the local graph) and completes with the new id, Cancel or
// Back complete with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.LocalGraph;

/**
 * Unlike the SDK's WebDialog, a Dialog that loads the service's dialog page in a web view, this is
 * an AlertDialog with two buttons.
 */
public class WebDialog extends AlertDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, final Session session, final String action, final Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle(action);
        setMessage(String.valueOf(params));
        setButton(BUTTON_POSITIVE, "feed".equals(action) ? "Share" : "Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                try {
                    values.putString("feed".equals(action) ? "post_id" : "request", LocalGraph.send(session, action, params));
                } catch (FacebookException e) {
                    listener.onComplete(null, e);
                    return;
                }
                listener.onComplete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog."));
            }
        });
    }

    static class Builder<T extends Builder<T>> {
        private final Context mContext;
        private final Session mSession;
        private final String mAction;
        private final Bundle mParams;
        private OnCompleteListener mListener;

        /**
         * Takes any session, even null or one not open, where the SDK's builder throws for either.
         */
        Builder(Context context, Session session, String action, Bundle params) {
            mContext = context;
            mSession = session;
            mAction = action;
            mParams = params;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mSession, mAction, mParams, mListener);
        }
    }

    public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            super(context, session, "feed", params);
        }
    }

    public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            super(context, session, "apprequests", params);
        }
    }
}
