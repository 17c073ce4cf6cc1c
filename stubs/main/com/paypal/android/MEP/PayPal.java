// Stand-in for the PayPal Mobile Payments Library's PayPal class (no PayPal here). It makes
// checkout buttons and the checkout Intent, which opens PayPalActivity: that checkout answers
// cancelled unless a test calls setPaidForTests(true). App id, server, language, fees, shipping
// and amount settings change nothing in this stand-in.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PayPal {
    private static PayPal sInstance;
    static boolean sPaidForTests;

    /** For tests only: makes checkout succeed with a pay key. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        sInstance = new PayPal();
        return sInstance;
    }

    public static PayPal getInstance() {
        return sInstance;
    }

    public void setLanguage(String language) {
    }

    public void setFeesPayer(int feesPayer) {
    }

    public void setShippingEnabled(boolean enabled) {
    }

    public void setDynamicAmountCalculationEnabled(boolean enabled) {
    }

    public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
        return new CheckoutButton(context);
    }

    /** The delegate travels in the Intent, so it must be Serializable. */
    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        return new Intent(context, PayPalActivity.class).putExtra(PayPalActivity.EXTRA_DELEGATE, (Serializable) delegate);
    }
}
