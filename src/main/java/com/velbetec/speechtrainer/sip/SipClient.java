package com.velbetec.speechtrainer.sip;

import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;

import java.io.IOException;

/**
 * An object that handles the SIP client protocol to the ASR server 
 */
public interface SipClient {
	/**
	 * Establish an mrcp connection over SIP 
	 * @return the MRCP proxy ready for use
	 * @throws IOException if there was a problem creating the connection
	 * @throws SecurityException if we do not have authorization to access the server 
	 */
	public NetworkedRecognizer createMrcpChannel() throws IOException, SecurityException;
	
	/**
	 * Exchange a keep-alive message with the server 
	 * @throws IOException if there was a problem communicating with the server 
	 */
	public void performKeepAlive() throws IOException;
	
	/**
	 * Close the connection to the server and terminate all resources 
	 */
	public void close();
}
