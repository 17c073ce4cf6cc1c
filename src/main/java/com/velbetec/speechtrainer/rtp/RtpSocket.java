/*
 * Sends RTP packets to one remote address and port and reports the local port used.
 */
package com.velbetec.speechtrainer.rtp;

import java.io.IOException;
import java.net.InetAddress;

public interface RtpSocket {
	public void send(RtpPacket rtpp) throws IOException;
	public InetAddress getRemoteAddress();
	public int getRemotePort();
	public int getLocalPort();
	public void close();

}
