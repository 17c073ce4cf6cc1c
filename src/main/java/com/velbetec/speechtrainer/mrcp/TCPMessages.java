/*
 * Builds MRCP RECOGNIZE and STOP request messages as bytes by filling %name% placeholders in fixed
 * templates. Values come from the SIP session information, the application config and details, and
 * the recognize options. The RECOGNIZE body is an ABNF grammar whose root rule is a choice among
 * one rule per option. The message length placeholder is always filled last, because it counts the
 * finished message.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sip.SipSessionInformation;

public class TCPMessages {
	
	/**
	 * Content-Length must describe the grammar body, and %msg-len% must describe the header plus
	 * body; both are computed in createMsg_03_MRCP_RECOGNIZE.
	 */
	private final static String MRCP_RECOGNIZE_HEADER = "MRCP/2.0 %msg-len% RECOGNIZE %mrcp_session_id%\r\n" +
			"User-Agent: %useragent%\r\n" +
			"Channel-Identifier: %cid%\r\n" +
			"Confidence-Threshold: 0.9\r\n" +
			"No-Input-Timeout: %no_input_timeout%\r\n" +
			"Recognition-Timeout: 10000\r\n" +
	 		"Speech-Complete-Timeout: 4000\r\n" +
			"Start-Input-Timers: true\r\n" +
			"Keep-recording: %should_keep_recording%\r\n" +
	 		"Content-Type: application/srgs\r\n" +
			"Content-ID: rec123@asr.example\r\n" +
			"Content-Length: %contentLength%\r\n" +
			"\r\n";
	
	private final static String MRCP_STOP_HEADER = "MRCP/2.0 %msg-len% STOP %mrcp_session_id%\r\n" +
			"Channel-Identifier: %cid%\r\n" +
			"\r\n";
	
	/**
	 * Example for options "Hi there" and "Bye": "public $branch = $option1 | $option2;" is
	 * followed by "$option1 = hi there {option1};" and "$option2 = bye {option2};", each ending in
	 * CRLF.
	 */
	private final static String MRCP_RECOGNIZE_CONTENT=
			"#ABNF 1.0 ISO-8859-1;\r\n" +
			"root $branch;\r\n" +
			"public $branch = %optionsIds%;\r\n" +
			"%optionsText%";

	private final SipSessionInformation mSessionInfo;
	
	public TCPMessages(SipSessionInformation sessionInfo) {
		mSessionInfo = sessionInfo;
	}
	
	public byte[] createMsg_03_MRCP_RECOGNIZE(RecognizeOption [] options, int mrcpSessionId){
		//create msg based on template
		
		//the content string
		String optionsIds = createOptionsIdString(options);
		String optionsText = createOptionsTextString(options);
		String content = MRCP_RECOGNIZE_CONTENT.
				replace("%optionsIds%", optionsIds).
				replace("%optionsText%", optionsText);
		
		// This counts chars, which matches the byte count only when the default charset used by
		// getBytes encodes each char as one byte.
		int contentLength = content.length();
		
		//set the corresponding MRCP channel id
		String header = MRCP_RECOGNIZE_HEADER; 
		header = replaceMrcpChannelId(header);
		
		//set the corresponding user agent name
		header = replaceUserAgent(header);
		
		header = header.replace("%no_input_timeout%", Integer.toString(TrainerApplication.getNaa().getMrcpRecognizeNoInputTimeout()));
		
		//set the corresponding MRCP session id
		header = replaceMrcpSessionId(header,mrcpSessionId);
		
		header = replaceContentLenght(header, contentLength);

		//should keep the recording
		header = header.replace("%should_keep_recording%", TrainerApplication.getConfig().shouldKeepRecording() ? "true" : "false");

		// The length is replaced over header plus content, because MRCP message length covers the
		// whole message.
		String completeMessage = replaceMrcpMessageLength(header+content);
		return completeMessage.getBytes();
	}

	private String replaceUserAgent(String header) {
		return header.replace("%useragent%", TrainerApplication.getApplicationDetails().getClientUserAgent());
	}
	
	public byte[] createMsg_04_MRCP_STOP(int mrcpSessionId){

		//set the corresponding MRCP channel id
		String header = MRCP_STOP_HEADER; 
		header = replaceMrcpChannelId(header);

		
		//set the corresponding MRCP session id
		header = replaceMrcpSessionId(header,mrcpSessionId);
		
		// STOP has no body, so only the header is counted.
		header = replaceMrcpMessageLength(header); 
		return header.getBytes();
	}

	private String replaceMrcpSessionId(String original, int mrcpSessionId) {
		return original.replace("%mrcp_session_id%", Integer.toString(mrcpSessionId,10));
	}

	private String createOptionsTextString(RecognizeOption[] options) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<options.length; i++){
			RecognizeOption option = options[i];
			// Each option becomes a line "$optionN = normalized text {optionN};" ending in CRLF.
			sb.append('$').append(option.getSentenceId()).append(" = ").append(option.getSentenceForRecognize()).append(" {").append(option.getSentenceId()).append("};\r\n"); //new line
		}
		return sb.toString();
	}

	private String createOptionsIdString(RecognizeOption[] options) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<options.length; i++){
			// The separator goes before every id except the first, so one option yields just
			// "$option1".
			if (i!=0)
				sb.append(" | ");
			sb.append('$').append(options[i].getSentenceId());
		}
		return sb.toString();
	}

	private String replaceMrcpChannelId(String original) {
		return original.replace("%cid%", mSessionInfo.getMrcpChannelId());
    }

	private String replaceContentLenght(String original, int contentLength) {
		return original.replace("%contentLength%", Integer.toString(contentLength,10));
	}

	/**
	 * Solves for a length that includes its own digits. Example: 107 chars with the 9-char
	 * placeholder gives base 98, which has 2 digits, so 100 is tried. 100 has 3 digits, making the
	 * string 101 long, so the one-larger retry writes 101, and the message is then 101 chars.
	 */
	private String replaceMrcpMessageLength(String original) {
		int msgLengthWithNoSizeValue = original.length()-"%msg-len%".length();
		String tempLengthString = Integer.toString(msgLengthWithNoSizeValue,10);
		int tempLengthStringLength = tempLengthString.length();
		String tempOrinigal = original.replace("%msg-len%", Integer.toString(tempLengthStringLength+msgLengthWithNoSizeValue,10)); 
		// A mismatch of exactly one means adding the digits pushed the value into one more digit.
		if (tempOrinigal.length()!=(tempLengthStringLength+msgLengthWithNoSizeValue) ){
			if (tempOrinigal.length()==(tempLengthStringLength+msgLengthWithNoSizeValue+1) )
				tempOrinigal = original.replace("%msg-len%", Integer.toString(tempLengthStringLength+msgLengthWithNoSizeValue+1,10)); 
			else{
				// For any other mismatch, diagnostics go to stderr and the string with the
				// mismatched length is still returned.
				System.err.println("Failed to set the correct msg-len!!!!");
				System.err.println("Original length:" + original);
				System.err.println("msgLengthWithNoSizeValue:" + msgLengthWithNoSizeValue);
				System.err.println("tempLengthString:" + tempLengthString);
				System.err.println("tempLengthStringLength:" + tempLengthStringLength);
				System.err.println("tempOrinigal.length():" + tempOrinigal.length());
				System.err.println("(tempLengthStringLength+msgLengthWithNoSizeValue):" + (tempLengthStringLength+msgLengthWithNoSizeValue));
			}
		}

		return tempOrinigal; 
	}


}
