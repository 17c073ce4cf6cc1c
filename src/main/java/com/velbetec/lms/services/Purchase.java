/*
 * Wraps the LMS purchase web methods: each static method builds a ServiceBase request from the
 * session and purchase parameters, calls it once, and parses the text reply. Plan listing goes
 * through PurchasePlansResponse, whose parser turns each Plan element inside Plans into a
 * PurchasePlan. The store-specific completion methods read only the result code of a BasicResponse
 * and return true when it is 0. Errors from the call or the parse reach the caller as checked
 * exceptions.
 */
package com.velbetec.lms.services;

import com.velbetec.analytics.SpAnalytics;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class Purchase {
  /**
   * Log tag handed to every ServiceBase request made here.
   */
  private static final String TAG = "SP WS_PURCH";

  /**
   * Sends the session and biller ids plus every entry of optionalParams as GET parameters, in map
   * iteration order. optionalParams must not be null, since it is iterated directly. The plans
   * come back in document order.
   */
  public static PurchasePlan[] getPurchasePlans(String session_id, String billerId, Map<String, String> optionalParams) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    ServiceBase ws = ServiceBase.createService(TAG,"PurchasePlan");
    ws.addParameter("session_id", session_id);
    ws.addParameter("biller_id", billerId);
    for (Map.Entry<String, String> entry : optionalParams.entrySet()) {
      ws.addParameter(entry.getKey(), entry.getValue());
    }
    String result = ws.callRemoteService();
    return new PurchasePlansResponse(result).PurchasePlans;
  }

  /**
   * Chooses the scope. A positive unit_id sends unit_id and scope=unit; zero or a negative value
   * sends only scope=application. For example, unit_id 42 gives unit_id=42 and scope=unit.
   */
  public static PurchasePlan[] getPurchasePlans(String session_id, String billerId, long unit_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    Map<String, String> optionalParams = new HashMap<String, String>();
    if (unit_id > 0) {
      optionalParams.put("unit_id", Long.toString(unit_id));
      optionalParams.put("scope", "unit");
    } else {
      optionalParams.put("scope", "application");
    }

    // The Requested event is recorded before the request, so it fires even when the call then
    // fails. The long id is narrowed to int for analytics only; the request still sends the full
    // long.
    SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.Requested, (int) unit_id);
    PurchasePlan[] result = getPurchasePlans(session_id, billerId, optionalParams);
    return result;
  }

  /**
   * Unlike the other completion methods, this one records a FailedLMS analytics event before
   * rethrowing a failure. The event carries the LMS error code for a service failure and 0 for
   * network or parse errors. Otherwise it returns true only when the parsed result code is 0.
   */
  public static boolean AndroidMarketInAppPurchaseDone(String sessionId, String signed_data, String signature, long plan_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    boolean success = false;

    ServiceBase ws = ServiceBase.createPostService(TAG, "AndroidMarketInAppPurchaseDone");
    ws.addParameter("session_id", sessionId);
    ws.addParameter("signed_data", signed_data);
    ws.addParameter("signature", signature);
    ws.addParameter("plan_id", Long.toString(plan_id));
    try {
      String result = ws.callRemoteService();
      LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

      success = (response.ResultCode == 0);
    } catch (FailedLmsServiceCallException e) {
      SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.FailedLMS, e.getLmsErrorCode());
      throw e;
    } catch (IOException e) {
      SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.FailedLMS, 0);
      throw e;
    } catch (XmlPullParserException e) {
      SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.FailedLMS, 0);
      throw e;
    }

    return success;
  }

  /**
   * Reports a purchase with its transaction and biller plan ids. It is built with createService,
   * so unlike its sibling completion methods it uses GET rather than POST.
   */
  public static boolean BlueInAppPurchaseDone(String sessionId, String transaction_id, String biller_plan_id, long plan_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    ServiceBase ws = ServiceBase.createService(TAG, "BlueViaInAppPurchaseDone");
    ws.addParameter("session_id", sessionId);
    ws.addParameter("transaction_id", transaction_id);
    ws.addParameter("biller_plan_id", biller_plan_id);
    ws.addParameter("plan_id", Long.toString(plan_id));
    String result = ws.callRemoteService();
    LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

    return response.ResultCode == 0;
  }

  /**
   * Posts the store user id and purchase token for the plan; the result is true only when the
   * result code is 0.
   */
  public static boolean AmazonInAppPurchaseDone(String session_id, String amazon_user_id, String purchase_token, long plan_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    ServiceBase ws = ServiceBase.createPostService(TAG, "AmazonAppstoreInAppPurchaseDone");
    ws.addParameter("session_id", session_id);
    ws.addParameter("amazon_user_id", amazon_user_id);
    ws.addParameter("purchase_token", purchase_token);
    ws.addParameter("plan_id", Long.toString(plan_id));
    String result = ws.callRemoteService();
    LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

    return response.ResultCode == 0;
  }

  public static boolean SamsungInAppPurchaseDone(String session_id, String payment_id, long plan_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    ServiceBase ws = ServiceBase.createPostService(TAG, "SamsungInAppPurchaseDone");
    ws.addParameter("session_id", session_id);
    ws.addParameter("payment_id", payment_id);
    ws.addParameter("plan_id", Long.toString(plan_id));
    String result = ws.callRemoteService();
    LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

    return response.ResultCode == 0;
  }

  /**
   * Records a payment for a plan under a biller and transaction id over POST. As with the
   * completion calls, the boolean reflects only the result code.
   */
  public static boolean Payment(String session_id, String biller_id, long plan_id, String transaction_id) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
    ServiceBase ws = ServiceBase.createPostService(TAG, "Payment");
    ws.addParameter("session_id", session_id);
    ws.addParameter("biller_id", biller_id);
    ws.addParameter("plan_id", Long.toString(plan_id));
    ws.addParameter("transaction_id", transaction_id);
    String result = ws.callRemoteService();
    LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(result);

    return response.ResultCode == 0;
  }
  
  /**
   * Parses a plan-list reply. The constructor reads the plans from getParser(), cast to the type
   * that createParser returns, so the two must stay in step.
   */
  static class PurchasePlansResponse extends LmsResponseBase {
    public final PurchasePlan[] PurchasePlans;
    public PurchasePlansResponse(String response) throws FailedLmsServiceCallException {
        super(response);
        PurchasePlansResponseParser parser = (PurchasePlansResponseParser)getParser();
        // Copies the collected list into an array; an empty Plans element gives a zero-length
        // array.
        PurchasePlans = parser.purchasePlans.toArray(new PurchasePlan[0]);
    }

    @Override
    protected LmsResponseXmlParser createParser() {
        return new PurchasePlansResponseParser();
    }
    
    @Override
    protected boolean isResultCodeMeansFail(int resultCode) {
        // Codes 0 and 10 are both accepted and any other code counts as failure; for example, 10
        // passes while 1 fails.
        boolean failed = !(
            resultCode == 0 ||
            resultCode == 10
            );
        return failed;
    }
    
    /**
     * Tracks whether parsing is inside a Plans element and holds the attributes of the current
     * Plan until its end tag, where one PurchasePlan is appended.
     */
    private static class PurchasePlansResponseParser extends LmsResponseXmlParser {

        private boolean inPlans = false;
        private long id;
        private String title;
        private StringBuilder description;
        private BigDecimal price;
        private String priceCurrency;
        private String billerPlanId;
        public ArrayList<PurchasePlan> purchasePlans = new ArrayList<PurchasePlan>();
        /**
         * Plan attributes are read only inside Plans; every other element goes to the base parser.
         * A missing or non-numeric id or price makes Long.parseLong or the BigDecimal constructor
         * throw. For example, price "4.99" becomes the exact decimal 4.99.
         */
        public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
            if (localName.equals("Plans")) {
                inPlans = true;
            } else if (inPlans) {
                if (localName.equals("Plan")) {
                    id = Long.parseLong(attributes.getValue("id"));
                    billerPlanId = attributes.getValue("billerPlanId");
                    title = attributes.getValue("title");
                    price = new BigDecimal(attributes.getValue("price"));
                    priceCurrency = attributes.getValue("priceCurrency");
                    // A fresh builder starts each plan's description.
                    description = new StringBuilder();
                } else {
                    super.startElement(uri, localName, qName, attributes);
                }
            } else {
                super.startElement(uri, localName, qName, attributes);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Leaving Plans clears the flag without calling the base handler; every other end tag,
            // including Plan, is passed on.
            if (localName.equals("Plans")) {
                inPlans = false;
            } else {
                if (localName.equals("Plan")) {
                    // Carriage returns are dropped, so a description written with CRLF line ends
                    // keeps only LF.
                    String desc = description.toString().replace("\r", "");
                    PurchasePlan purchasePlan = new PurchasePlan(id, billerPlanId, title, price,priceCurrency, desc);
                    purchasePlans.add(purchasePlan);
                }
                super.endElement(uri, localName, qName);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Once a builder exists, all character data is appended to the description and is also
            // forwarded to the base parser.
            if (description != null) {
                description.append(ch, start, length);
            }
            super.characters(ch, start, length);
        }
        
    }    
  }
  
  
}
