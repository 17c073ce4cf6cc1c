// Stand-in for the BlueVia SDK's payment client (no BlueVia server here; nothing leaves this
// machine). It runs the OAuth steps itself: the request token's verification address is at once
// the success address <scheme>://<host>/v1/success/<token>/<verifier>, an access token is given
// only for the matching verifier, and a payment needs that access token. Its status then answers
// FAILURE (unpaid), unless a test calls setPaidForTests(true).
package com.bluevia.android.rest.payment.client;

import android.content.Context;

import com.bluevia.android.rest.commons.client.AbstractRestClient;
import com.bluevia.android.rest.oauth.data.RequestToken;
import com.bluevia.android.rest.oauth.data.Token;
import com.bluevia.android.rest.payment.data.PaymentResult;
import com.bluevia.android.rest.payment.data.PaymentStatus;
import com.bluevia.android.rest.payment.data.ServiceInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BlueviaPaymentClient extends AbstractRestClient {
    private static boolean sPaidForTests;

    private RequestToken mRequestToken;
    private String mVerifier;
    private Token mAccessToken;
    private final Set<String> mTransactions = new HashSet<>();

    /** For tests only: makes payments end in SUCCESS. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    public BlueviaPaymentClient(Context context, Mode mode, String consumerKey, String consumerSecret) {
    }

    public RequestToken getRequestToken(int amount, String currency, ServiceInfo serviceInfo) {
        String token = UUID.randomUUID().toString();
        mVerifier = UUID.randomUUID().toString();
        mRequestToken = new RequestToken(token, UUID.randomUUID().toString(),
                "http://localhost/v1/success/" + token + "/" + mVerifier);
        return mRequestToken;
    }

    public Token getAccessToken(String token, String secret, String verifier) {
        if (mRequestToken == null || !mRequestToken.getToken().equals(token)
                || !mRequestToken.getSecret().equals(secret) || !verifier.equals(mVerifier)) {
            throw new IllegalStateException("Request token not verified");
        }
        mAccessToken = new Token(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        return mAccessToken;
    }

    public PaymentResult payment(int amount, String currency) {
        if (mAccessToken == null) {
            throw new IllegalStateException("No access token");
        }
        String transactionId = UUID.randomUUID().toString();
        mTransactions.add(transactionId);
        return new PaymentResult(transactionId, PaymentStatus.TransactionStatusType.PENDING);
    }

    public PaymentStatus getPaymentStatus(String transactionId) {
        if (!mTransactions.contains(transactionId)) {
            throw new IllegalArgumentException("Unknown transaction " + transactionId);
        }
        return sPaidForTests
                ? new PaymentStatus(PaymentStatus.TransactionStatusType.SUCCESS, "Paid")
                : new PaymentStatus(PaymentStatus.TransactionStatusType.FAILURE, "Not paid");
    }

    public void close() {
        mRequestToken = null;
        mAccessToken = null;
        mTransactions.clear();
    }
}
