// Stand-in for the BlueVia SDK's status of a payment transaction.
package com.bluevia.android.rest.payment.data;

public class PaymentStatus {
    public enum TransactionStatusType { PENDING, SUCCESS, FAILURE }

    private final TransactionStatusType mStatus;
    private final String mDescription;

    public PaymentStatus(TransactionStatusType status, String description) {
        mStatus = status;
        mDescription = description;
    }

    public TransactionStatusType getTransactionStatus() {
        return mStatus;
    }

    public String getTransactionStatusDescription() {
        return mDescription;
    }
}
