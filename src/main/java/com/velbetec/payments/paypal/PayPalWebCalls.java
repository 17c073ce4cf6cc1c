/*
 * Asks the LMS server to confirm a PayPal payment by calling its VerifyPayPalPayment service with
 * the session, pay key and plan id. Transport, parsing and service failures reach the caller as
 * exceptions.
 */
package com.velbetec.payments.paypal;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsResponseBase;
import com.velbetec.lms.services.ServiceBase;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PayPalWebCalls {
  private static final String TAG = "SP PPWC";

  public static boolean verifyPayPalPayment(String sessionId, String payKey, long planId)
      throws IOException, XmlPullParserException, FailedLmsServiceCallException {

    ServiceBase ws = ServiceBase.createService(TAG, "VerifyPayPalPayment");

    ws.addParameter("session_id", sessionId);
    ws.addParameter("payKey", payKey);
    ws.addParameter("planId", Long.toString(planId));

    String result = ws.callRemoteService();
    LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

    // Any result code other than 0 gives false, not an exception.
    return response.ResultCode == 0;
  }
}
