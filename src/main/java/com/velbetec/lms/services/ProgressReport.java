/*
 * Sends a session's progress report as a POST ClientProgressReport call and parses the reply as a
 * BasicResponse, which throws unless the result code is 0.
 */
package com.velbetec.lms.services;

import java.io.IOException;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Progress reporting sends a JSON report for a session to the LMS using ClientProgressReport.
 *
 */
public class ProgressReport
{
	private static final String TAG = "SP WS_PRGRS";
	
	public static LmsResponseBase.BasicResponse report(String sessionId, JSONArray report)
	throws IOException, XmlPullParserException, FailedLmsServiceCallException
	{
		ServiceBase ws = ServiceBase.createPostService(TAG, "ClientProgressReport");
		ws.addParameter("session_id", sessionId);
		// The whole JSON array is turned into text and sent as a single parameter.
		ws.addParameter("report", report.toString());
		String serviceResponse = ws.callRemoteService();
		LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(serviceResponse);
		return response;
	}
}
