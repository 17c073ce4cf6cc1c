/*
 * Describes one remote LMS call. Static factories build a RestServiceImpl for a URL, a method name
 * and an HTTP verb; callers then add name-value parameters and invoke callRemoteService. The
 * subclass supplies performRemoteServiceCall and reads the URL, method and parameters through the
 * protected getters. The wrapper here trims the reply and reports network and parse errors to
 * analytics before rethrowing. A network error that arrives quickly leads to one delayed retry.
 */
package com.velbetec.lms.services;

import android.os.SystemClock;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.rest.RestClient;
import com.velbetec.lms.services.rest.RestServiceImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The factories choose the HTTP verb. The short forms append "/services/velbetec_rest/" to the
 * configured server address.
 */
public abstract class ServiceBase {
    /**
     * Log tag of the caller, used for the retry messages.
     */
    protected final String TAG;
    
    /**
     * The short factories differ only in verb: GET here, then POST and PUT below.
     */
    public static ServiceBase createService(String tag, String lmsMethod) {
        String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/";
        return createService(tag, url, lmsMethod);
    }

    public static ServiceBase createPostService(String tag, String lmsMethod) {
        String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/";
        return createPostService(tag, url, lmsMethod);
    }

    public static ServiceBase createPutService(String tag, String lmsMethod) {
        String url = EntryPoint.getConfig().getLmsServerAddress() + "/services/velbetec_rest/";
        return createPutService(tag, url, lmsMethod);
    }
    
    public static ServiceBase createService(String tag, String url, String lmsMethod) {
        return new RestServiceImpl(tag, url, lmsMethod, RestClient.RequestMethod.GET);
    }

    public static ServiceBase createPostService(String tag, String url, String lmsMethod) {
        return new RestServiceImpl(tag, url, lmsMethod, RestClient.RequestMethod.POST);
    }

    public static ServiceBase createPutService(String tag, String url, String lmsMethod) {
        return new RestServiceImpl(tag, url, lmsMethod, RestClient.RequestMethod.PUT);
    }
    
    //
    // The following is a general service implementation behavior, independent of protocol (HTTP-REST vs SOAP, etc.)
    //

    protected ServiceBase(String tag, String url, String method) {
        TAG = tag;
        mUrl = url;
        mMethod = method;
        mParameters = new ArrayList<NameValuePair>();
    }

    private final String mUrl;
    private final String mMethod;
    /**
     * Parameters keep insertion order, and duplicate names stay as separate pairs.
     */
    private final ArrayList<NameValuePair> mParameters;
    
    public void addParameter(String parameterName, String parameterValue) {
        mParameters.add(new BasicNameValuePair(parameterName, parameterValue));
    }

    /**
     * Returns the live list, not a copy.
     */
    protected Collection<NameValuePair> getParameters() {
        return mParameters;
    }
    
    protected String getServiceUrl() {
        return mUrl;
    }
    
    protected String getServiceMethod() {
        return mMethod;
    }
    
    protected abstract String performRemoteServiceCall() throws IOException, XmlPullParserException, UnsupportedEncodingException;
    /**
     * A null reply is passed through untrimmed. IOException and XmlPullParserException are each
     * logged with the URL before being rethrown, so a retried call that fails twice logs twice.
     */
    private String internal_performRemoteServiceCall() throws IOException, XmlPullParserException, UnsupportedEncodingException {
        try {
            String result = performRemoteServiceCall();
            if (result != null) {
                result = result.trim();
            }
            return result;
        }
        catch (IOException e) {
            SpAnalytics.onLmsConnectionError(mUrl, e);
            throw e;
        }
        catch (XmlPullParserException e) {
            SpAnalytics.onLmsConnectionError(mUrl, e);
            throw e;
        }
    }
    
    
    /**
     * Perform the actual REST call; a network error that comes within a second is retried once.
     */
    public final String callRemoteService() throws IOException, XmlPullParserException, UnsupportedEncodingException {
        // Only IOException leads to the retry path; parse errors propagate at once.
        long networkOperationStartTime = SystemClock.elapsedRealtime();
        String result;
        try {
            result = internal_performRemoteServiceCall();
        }
        catch (IOException networkError) {
            long networkOperationEndTime = SystemClock.elapsedRealtime();
            long dt = networkOperationEndTime - networkOperationStartTime;
            // Elapsed time is measured from before the first attempt. For example, a failure after
            // 300 ms is retried, while one after 1500 ms is rethrown.
            if (dt >= 1000) {
                throw networkError;
            } else {
                SpLog.i(TAG, "It seems the network error was quick. Let's sleep a bit (maybe it was a " +
                         "g3<->WiFi switch), and try again.");
                try {
                    // An interrupt restores the interrupt flag and rethrows the original error;
                    // no retry happens.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw networkError;
                }
                try {
                    int preHostRawIndex = mUrl.indexOf("://");
                    int preHostIndex; 
                    if (preHostRawIndex >= 0 ) {
                        preHostIndex = preHostRawIndex + "://".length();
                    } else {
                        preHostIndex = 0;
                    }
                    int postHostRawIndex = mUrl.indexOf('/', preHostIndex);
                    int endIndex;
                    if (postHostRawIndex >= 0) {
                        endIndex = postHostRawIndex;
                    } else {
                        endIndex = mUrl.length();
                    }
                    String lmsHostname = mUrl.substring(preHostIndex, endIndex);
                    InetAddress address = InetAddress.getByName(lmsHostname);
                    SpLog.i(TAG, "Resolved %s to %s", mUrl, address.toString());
                }
                catch (UnknownHostException unknownHost) {
                    SpLog.e(TAG, "Was unable to resolved %s", mUrl);
                    SpLog.exception(TAG, unknownHost);
                }
                // The second attempt is final: any error from it propagates with no further retry.
                result = internal_performRemoteServiceCall();
            }
        }
        return result;
    }
}
