// Stand-in for the PayPal Mobile Payments Library's invoice of a payment (nothing reads it here).
package com.paypal.android.MEP;

import java.util.ArrayList;

public class PayPalInvoiceData {
    public void setInvoiceItems(ArrayList<PayPalInvoiceItem> invoiceItems) {
    }
}
