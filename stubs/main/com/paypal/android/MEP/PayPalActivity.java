// Stand-in for the PayPal Mobile Payments Library's checkout screen. Nobody can pay here: it tells
// the delegate the payment was cancelled and closes, unless a test called PayPal.setPaidForTests,
// in which case the payment succeeds with a new pay key.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class PayPalActivity extends Activity {
    static final String EXTRA_DELEGATE = "com.paypal.android.MEP.DELEGATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        if (PayPal.sPaidForTests) {
            delegate.onPaymentSucceeded("AP-" + UUID.randomUUID(), "COMPLETED");
        } else {
            delegate.onPaymentCanceled("CANCELED");
        }
        finish();
    }
}
