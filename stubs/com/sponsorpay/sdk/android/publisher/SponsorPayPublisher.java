// Stand-in for the SponsorPay SDK (offer wall service) with its currency server in memory: each
// user's transactions are the coins of the offers completed on the wall (completeOffer, what the
// server records when the player completes one); requestNewCoins answers the coins since a
// transaction id ("tx<count>") and the latest id.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.currency.VirtualCurrencyConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SponsorPayPublisher {
    private static final Map<String, List<Double>> sTransactions = new HashMap<String, List<Double>>();

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        return new Intent().setClassName(context, "com.sponsorpay.sdk.android.publisher.OfferWallActivity")
                .putExtra("credentials", SponsorPay.getCurrentCredentials().getCredentialsToken()).putExtra("shouldStayOpen", shouldStayOpen);
    }

    public static synchronized void completeOffer(double coins) {
        transactions(SponsorPay.getCurrentCredentials().getCredentialsToken()).add(coins);
    }

    private static List<Double> transactions(String credentialsToken) {
        if (!sTransactions.containsKey(credentialsToken)) {
            sTransactions.put(credentialsToken, new ArrayList<Double>());
        }
        return sTransactions.get(credentialsToken);
    }

    public static synchronized void requestNewCoins(String credentialsToken, Context context, SPCurrencyServerListener listener,
            String transactionId, Map<String, String> customParams, String customCurrency) {
        List<Double> transactions = transactions(credentialsToken);
        int since = 0;
        if (transactionId != null) {
            since = transactionId.startsWith("tx") ? Integer.parseInt(transactionId.substring(2)) : -1;
        }
        if (since < 0 || since > transactions.size()) {
            listener.onSPCurrencyServerError(new CurrencyServerAbstractResponse("ERROR_INVALID_TRANSACTION_ID", "Unknown transaction " + transactionId) {
            });
            return;
        }
        double delta = 0;
        for (Double coins : transactions.subList(since, transactions.size())) {
            delta += coins;
        }
        String latest = "tx" + transactions.size();
        VirtualCurrencyConnector.sLatestTransactionIds.put(credentialsToken, latest);
        // The listener is called here, before this method returns and on the caller's thread,
        // whereas the SDK asks its currency server over the network and answers the listener
        // later.
        listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(delta, latest));
    }
}
