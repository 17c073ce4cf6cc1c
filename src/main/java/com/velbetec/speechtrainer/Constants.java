/*
 * Holds the shared log tag and default port numbers. ConfigurationImpl.getSipServerPort returns
 * DEFAULT_SERVER_PORT.
 */
package com.velbetec.speechtrainer;

public class Constants {
	public final static String TAG = "SP_ST";
	public final static int DEFAULT_RTP_PORT         = 1544;
	public final static int DEFAULT_CLIENT_PORT      = 8065;
	public final static int DEFAULT_SERVER_PORT      = 8060;
	public final static int DEFAULT_CLIENT_MRCP_PORT = 8070;
	public final static int DEFAULT_SERVER_MRCP_PORT = 1544;
}
