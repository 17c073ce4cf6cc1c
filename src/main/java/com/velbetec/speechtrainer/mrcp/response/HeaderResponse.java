/*
 * Parses the start line and selected headers of an incoming MRCP response or event. It throws
 * IOException if the start line does not match. A missing Content-Length gives 0, a missing status
 * code -1, and a missing Completion-Cause -1 with "".
 */
package com.velbetec.speechtrainer.mrcp.response;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderResponse{
	
	public final String Header;
	public final String RequestState;
	public final int Response;
	public final int ContentLength;
	public final String EventType;
	public final int RequestId;
	public final int CompletionCauseCode;
	public final String CompletionCauseText;
	

	private static final Pattern msCompletionCauseRegex = Pattern.compile("Completion-Cause:\\s+(\\d+)\\s+(.+)");
	/**
	 * Example event "MRCP/2.0 90 RECOGNITION-COMPLETE 5 COMPLETE" gives event
	 * RECOGNITION-COMPLETE, request 5, no status and state COMPLETE. Example response "MRCP/2.0 83
	 * 5 200 COMPLETE" gives an empty event, request 5, status 200 and state COMPLETE. Group 1, the
	 * message length, is not stored.
	 */
	private static final Pattern msVerbRegex = Pattern.compile("^MRCP/2\\.0\\s+(\\d+)\\s+([A-Za-z\\-]*)\\s*(\\d+)\\s+(\\d*)\\s*([A-Za-z\\-]+)");
	
	public HeaderResponse(String header)
		throws IOException
	{
		if(TrainerApplication.getConfig().DEBUG()){
			SpLog.d("MRCP******", "Header:\n"+header);
		}
		
		Header = header;
		
		Matcher responseMatcher = msVerbRegex.matcher(Header);

		if(!responseMatcher.find())
			throw new IOException("Got an invalid header message while looking for MRCP VERB state!");
		RequestState = responseMatcher.group(5);
		
		// Events carry no status code, so group 4 is empty and Response becomes -1.
		if(responseMatcher.group(4).length() > 0)
			Response = Integer.parseInt(responseMatcher.group(4));
		else {
			Response = -1;
		}
			
		EventType = responseMatcher.group(2);
		RequestId = Integer.parseInt(responseMatcher.group(3));
			
		// The Content-Length pattern is shared with the SIP header parser.
		Matcher lengthMatcher = com.velbetec.speechtrainer.sip.response.HeaderResponse.msContentLengthValueRegex.matcher(Header);
		if(!lengthMatcher.find())
			ContentLength = 0;
		else
			ContentLength = Integer.parseInt(lengthMatcher.group(1));
		
		Matcher cause = msCompletionCauseRegex.matcher(Header);
		if (cause.find()){
			CompletionCauseCode = Integer.parseInt(cause.group(1));
			CompletionCauseText = cause.group(2);
		}
		else{
			CompletionCauseCode = -1;
			CompletionCauseText = "";
		}
		
	}
	

}
