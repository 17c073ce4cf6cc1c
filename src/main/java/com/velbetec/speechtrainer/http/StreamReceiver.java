package com.velbetec.speechtrainer.http;

import com.velbetec.common.SpLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Receives a regular HTTP response from a socket.
 */
public class StreamReceiver {
	
	private static final String TAG = "SP_ST StreamReceiver";
	
	/**
	 * Tracks how much of the CR LF CR LF terminator has been seen; any wrong byte in a partial
	 * match falls back to the first state.
	 */
	private enum EndOfPartState {
		LookingForFirstSlashR,
		SawFirstSlashR,
		SawFirstSlashR_And_FirstSlashN,
		SawFirstSlashR_And_FirstSlashN_And_SecondSlashR,
		Done
	}

	/**
	 * Parses a HTTP response header character by character, and returns when
	 * it reaches the <CR><LF><CR><LF> sequence, signifying the end of the header.
	 * @param socket The socket to read from
	 * @return A string object containing the response header.
	 * @throws IOException If the stream is closed, a socket error occurs, or the header is ill-formed.
	 */
    public static String getResponseHeaderFromSocket(Socket socket) throws IOException {
        // Reads one byte at a time so nothing past the blank line is consumed and the body stays
        // in the stream for getResponseContentFromSocket.
        StringBuilder dataHeader = new StringBuilder();
        EndOfPartState endOfPartState = EndOfPartState.LookingForFirstSlashR;
        while (true) {
	    	int dataCharInput = socket.getInputStream().read();
	    	// read() returns -1 at end of stream; a zero byte also ends the loop here and leads to
	    	// the exception below.
	    	if (dataCharInput > 0) {
	    		// Each byte maps straight to one char, with no charset decoding.
	    		char dataChar = (char)dataCharInput;
	    		dataHeader.append(dataChar);
	    		switch (endOfPartState) {
	    		case LookingForFirstSlashR: {
	    			if (dataChar == '\r')
	    				endOfPartState = EndOfPartState.SawFirstSlashR;
	    			break;
	    		}
	    		case SawFirstSlashR: {
	    			if (dataChar == '\n')
	    				endOfPartState = EndOfPartState.SawFirstSlashR_And_FirstSlashN;
	    			else
	    				endOfPartState = EndOfPartState.LookingForFirstSlashR;
	    			break;
	    		}
	    		case SawFirstSlashR_And_FirstSlashN: {
	    			if (dataChar == '\r')
	    				endOfPartState = EndOfPartState.SawFirstSlashR_And_FirstSlashN_And_SecondSlashR;
	    			else
	    				endOfPartState = EndOfPartState.LookingForFirstSlashR;
	    			break;
	    		}
	    		case SawFirstSlashR_And_FirstSlashN_And_SecondSlashR: {
	    			if (dataChar == '\n')
	    				endOfPartState = EndOfPartState.Done;
	    			else
	    				endOfPartState = EndOfPartState.LookingForFirstSlashR;
	    			break;
	    		}
	    		default:
	    			break;
	    		}
	    		// The returned header includes the trailing CR LF CR LF.
	    		if (endOfPartState == EndOfPartState.Done)
	    			return dataHeader.toString();
	    	}
	    	else
	    		break;
	    }
        // TCP Header Error
        SpLog.e(TAG, "TCP Header error: " + dataHeader.toString());
        throw new IOException("End of stream before end of server message!");
    }

	/**
	 * Given a content length, reads that amount of byte data from a socket. 
	 * @param socket The socket to read from.
	 * @param contentLength The content length to read.
	 * @return A string representing the bytes read. 
	 * @throws IOException If the stream is broken, a socket error occurs, or amount of data read is less than contentLength.
	 */
    public static String getResponseContentFromSocket(Socket socket, int contentLength) throws IOException {
        if (contentLength < 0)
        	throw new IOException("Invalid content length: " + contentLength);
        // Capacity is capped at 8192 so a large declared length does not allocate up front.
        ByteArrayOutputStream contentData = new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] buffer = new byte[8192];
        int offset = 0;
        while (offset < contentLength) {
        	// Never asks for more than the bytes still owed, so data after the content stays
        	// unread. For 20000 bytes the reads are at most 8192, 8192 and 3616.
        	int readBytes = socket.getInputStream().read(buffer, 0, Math.min(buffer.length, contentLength - offset));
        	if (readBytes < 0)
        		throw new IOException("End of stream before end of content!");
        	contentData.write(buffer, 0, readBytes);
            offset += readBytes;
   		}
   		// Decoded with the platform default charset; a length of 0 gives an empty string.
        return new String(contentData.toByteArray());
    }

}
