/*
 * Tests the LMS HTTP client and response parsing against an in-process HTTP server on the loopback
 * address. The server records the method, raw query, body and Content-Type of the latest request.
 * It always answers a fixed XML with result code 0, with status 404 for paths ending in Missing.
 * One test checks how RestClient places and encodes parameters for GET, POST and PUT; the other
 * checks result-code handling in LmsResponseBase subclasses.
 */
package com.velbetec.lms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velbetec.lms.services.rest.RestClient;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LmsCallsTest {
	private HttpServer mServer;
	private String mMethod;
	private String mQuery;
	private String mBody;
	private String mContentType;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress when
		// building URLs.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			mMethod = exchange.getRequestMethod();
			mQuery = exchange.getRequestURI().getRawQuery();
			mBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] answer = "<Response><ResultCode>0</ResultCode></Response>".getBytes(StandardCharsets.UTF_8);
			// The fixed length lets the client read the whole body; the 404 case checks that
			// RestClient still reads the error stream and the reason phrase.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("Missing") ? 404 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private RestClient call(String method, RestClient.RequestMethod verb) throws Exception {
		RestClient rest = new RestClient("http://127.0.0.1:" + mServer.getAddress().getPort() + "/services/velbetec_rest/" + method);
		rest.AddParam("user_name", "Ann Lee");
		// Reserved signs and a non-ASCII letter check the encoding: & becomes %26, = becomes %3D
		// and ü becomes its UTF-8 bytes %C3%BC, while the null email is sent as an empty value.
		rest.AddParam("password", "p&ss=ü");
		rest.AddParam("email", null);
		rest.Execute(verb);
		return rest;
	}

	@Test
	public void getSendsParametersInTheQueryAndPostAndPutInAFormBody() throws Exception {
		RestClient rest = call("Authenticate", RestClient.RequestMethod.GET);
		assertEquals("GET", mMethod);
		assertEquals("user_name=Ann+Lee&password=p%26ss%3D%C3%BC&email=", mQuery);
		assertEquals("", mBody);
		assertEquals(200, rest.getResponseCode());
		assertEquals("<Response><ResultCode>0</ResultCode></Response>", rest.getResponse());

		call("Register", RestClient.RequestMethod.POST);
		assertEquals("POST", mMethod);
		// POST leaves the URL without a query, so getRawQuery returns null.
		assertEquals(null, mQuery);
		assertEquals("user_name=Ann+Lee&password=p%26ss%3D%C3%BC&email=", mBody);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", mContentType);

		call("UserLicense", RestClient.RequestMethod.PUT);
		assertEquals("PUT", mMethod);
		assertEquals("user_name=Ann+Lee&password=p%26ss%3D%C3%BC&email=", mBody);

		rest = call("Missing", RestClient.RequestMethod.GET);
		assertEquals(404, rest.getResponseCode());
		// "Not Found" is the standard HTTP reason phrase for 404.
		assertEquals("Not Found", rest.getErrorMessage());
	}

	@Test
	public void resultCodeIsReadFromItsElementAtAnyDepth() throws Exception {
		// ResultCode sits inside Data here, yet the test expects it to be found and code 3 to be
		// accepted, and expects two units from the text 4,7.
		Licensing.LicenseDataResponse licence = new Licensing.LicenseDataResponse(
				"<?xml version=\"1.0\"?><Response><Data><ResultCode>3</ResultCode><Username>ann</Username>"
				+ "<Units>4,7</Units><Trial>true</Trial></Data></Response>");
		assertEquals(3, licence.ResultCode);
		assertEquals("ann", licence.Username);
		assertEquals(2, licence.Units.length);

		// BasicResponse is expected to throw FailedLmsServiceCallException carrying the parsed
		// code, 12 here, or -1 when the element is missing, its text is not a number or the reply
		// is not XML.
		assertFails("<Response><ResultCode>12</ResultCode></Response>", 12);
		assertFails("<Response><Other>5</Other></Response>", -1);
		assertFails("<Response><ResultCode>none</ResultCode></Response>", -1);
		assertFails("not xml", -1);
		// Spaces around the code are expected to be trimmed, so 0 is accepted.
		assertEquals(0, new LmsResponseBase.BasicResponse("<Response><ResultCode> 0 </ResultCode></Response>").ResultCode);
	}

	private static void assertFails(String response, int code) {
		try {
			new LmsResponseBase.BasicResponse(response);
			fail("accepted " + response);
		} catch (FailedLmsServiceCallException e) {
			assertEquals(code, e.getLmsErrorCode());
		}
	}
}
