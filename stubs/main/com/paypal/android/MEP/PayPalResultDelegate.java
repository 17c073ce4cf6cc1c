// Stand-in for the PayPal Mobile Payments Library's callback interface for a checkout's outcome.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {
    void onPaymentSucceeded(String payKey, String paymentStatus);

    void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID,
            String errorMessage);

    void onPaymentCanceled(String paymentStatus);
}
