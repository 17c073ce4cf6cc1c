// Stand-in for the PayPal Mobile Payments Library's invoice line (nothing reads it here).
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {
    public void setName(String name) {
    }

    public void setID(String id) {
    }

    public void setTotalPrice(BigDecimal totalPrice) {
    }

    public void setUnitPrice(BigDecimal unitPrice) {
    }

    public void setQuantity(int quantity) {
    }
}
