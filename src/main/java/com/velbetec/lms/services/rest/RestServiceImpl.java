package com.velbetec.lms.services.rest;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.ServiceBase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A VelbeTec's client side LMS web service implementation using the REST
 * protocol.
 */
public class RestServiceImpl extends ServiceBase {
	/**
	 * The request method to use.
	 */
	private final RestClient.RequestMethod mRequestMethod;
	
	/**
	 * Construct a new REST based web service
	 * @param callerTag a tag used for logging/debugging. For example, "Login" if this
	 * web service performs the login operations for the Login dialog.
	 * @param serviceUrl the base URL to use.
	 * @param serviceMethod the method to request from the server. This is the rest of
	 * the URL, appended after the serviceUrl. 
	 * @param requestMethod the HTTP request method to use.
	 */
	public RestServiceImpl(String callerTag, String serviceUrl, String serviceMethod, RestClient.RequestMethod requestMethod) {
		super(callerTag, serviceUrl, serviceMethod);
		mRequestMethod = requestMethod;
	}

	@Override
	protected String performRemoteServiceCall() throws IOException,
			XmlPullParserException, UnsupportedEncodingException {

		// The URL is a plain concatenation with no separator added, so the base URL must end with
		// one or the service method must start with one.
		RestClient rest = new RestClient(getServiceUrl() + getServiceMethod());

		// Parameters are added in the order getParameters() returns them, and duplicate names are
		// passed on as they are.
		for (NameValuePair parameter : getParameters()) {
			rest.AddParam(parameter.getName(), parameter.getValue());
		}

		rest.Execute(mRequestMethod);

		String result = rest.getResponse();
		
		// Any non-2xx response code is treated as a failure.
		if (rest.getResponseCode() < 200 || rest.getResponseCode() >= 300) {
			// The status code goes into the exception, so callers can tell server errors apart. On
			// failure the response body is never logged or returned.
			SpLog.w(TAG, "Got an error code from REST server: " + rest.getResponseCode() + ". Error message: " + rest.getErrorMessage());
			throw new HttpResponseException(rest.getResponseCode(), rest.getErrorMessage());
		}

		SpLog.v(TAG, "REST service result:\n" + result);

		return result;
	}
}
