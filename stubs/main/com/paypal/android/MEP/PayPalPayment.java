// Stand-in for the PayPal Mobile Payments Library's payment description: a plain record.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {
    private String mCurrencyType;
    private String mRecipient;
    private BigDecimal mSubtotal;
    private int mPaymentType;
    private int mPaymentSubtype;
    private String mMerchantName;
    private String mMemo;
    private String mCustomID;

    public String getCurrencyType() {
        return mCurrencyType;
    }

    public void setCurrencyType(String currencyType) {
        mCurrencyType = currencyType;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public void setRecipient(String recipient) {
        mRecipient = recipient;
    }

    public BigDecimal getSubtotal() {
        return mSubtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        mSubtotal = subtotal;
    }

    public int getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(int paymentType) {
        mPaymentType = paymentType;
    }

    public int getPaymentSubtype() {
        return mPaymentSubtype;
    }

    public void setPaymentSubtype(int paymentSubtype) {
        mPaymentSubtype = paymentSubtype;
    }

    /**
     * The invoice is dropped in this stub, unlike the PayPal library's PayPalPayment, which stores
     * it.
     */
    public void setInvoiceData(PayPalInvoiceData invoiceData) {
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public void setMerchantName(String merchantName) {
        mMerchantName = merchantName;
    }

    public String getMemo() {
        return mMemo;
    }

    public void setMemo(String memo) {
        mMemo = memo;
    }

    public String getCustomID() {
        return mCustomID;
    }

    public void setCustomID(String customID) {
        mCustomID = customID;
    }

    /** No notification URL can be set here, so there is none. */
    public String getIpnUrl() {
        return null;
    }
}
