// Stand-in for the BlueVia SDK's result of a payment request: its transaction and status.
package com.bluevia.android.rest.payment.data;

public class PaymentResult {
    private final String mTransactionId;
    private PaymentStatus.TransactionStatusType mStatus;
    private String mStatusDescription;

    public PaymentResult(String transactionId, PaymentStatus.TransactionStatusType status) {
        mTransactionId = transactionId;
        mStatus = status;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public PaymentStatus.TransactionStatusType getTransactionStatus() {
        return mStatus;
    }

    public void setTransactionStatus(PaymentStatus.TransactionStatusType status) {
        mStatus = status;
    }

    public void setTransactionStatusDescription(String description) {
        mStatusDescription = description;
    }

    public boolean isValid() {
        return mTransactionId != null && mStatus != null;
    }
}
