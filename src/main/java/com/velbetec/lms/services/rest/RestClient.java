/*
 * Builds and sends one HTTP request. Parameters gathered with AddParam are URL-encoded into a
 * single string, which goes in the query for GET and in a fixed-length form body otherwise. After
 * Execute the status code, reason phrase and decoded response text are kept for the getters, and
 * each later run overwrites all three.
 */
package com.velbetec.lms.services.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A plain HTTP client for the LMS REST calls. GET puts the parameters in the query string, POST
 * and PUT send them form encoded in the body; all in UTF-8, a null value is sent empty.
 */
public class RestClient {
	public enum RequestMethod { GET, POST, PUT }

	private final String mUrl;
	/**
	 * Pairs stay in insertion order; duplicate names are all sent.
	 */
	private final ArrayList<String[]> mParams = new ArrayList<String[]>();
	private String mResponse = "";
	private int mResponseCode;
	private String mErrorMessage;

	public RestClient(String url) {
		mUrl = url;
	}

	public void AddParam(String name, String value) {
		mParams.add(new String[] { name, value });
	}

	public String getResponse() {
		return mResponse;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	String getEncodedParams() throws IOException {
		StringBuilder query = new StringBuilder();
		for (String[] param : mParams) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
			// URLEncoder turns a space into + and reserved signs into %XX of their UTF-8 bytes,
			// e.g. "p&ss" gives "p%26ss".
			query.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
		}
		return query.toString();
	}

	public void Execute(RequestMethod method) throws IOException {
		String params = getEncodedParams();
		boolean hasBody = (method != RequestMethod.GET);
		String url = (hasBody || params.length() == 0) ? mUrl : mUrl + (mUrl.indexOf('?') < 0 ? "?" : "&") + params;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method.name());
			if (hasBody) {
				byte[] body = params.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Declares the body length up front, so the request carries a Content-Length and
				// the body is streamed rather than buffered.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			mResponseCode = connection.getResponseCode();
			mErrorMessage = connection.getResponseMessage();
			// getInputStream throws for status 400 and above, so the error stream is read there;
			// it can be null, and then the response is empty.
			InputStream in = (mResponseCode >= 400) ? connection.getErrorStream() : connection.getInputStream();
			mResponse = (in == null) ? "" : readAll(in);
		} finally {
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 at end of stream, which stops the loop.
		while ((read = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
