/*
 * An RtpSocket that keeps the given remote address and port and reports a random local port, while
 * send and close do nothing.
 */
package com.velbetec.speechtrainer.rtp;

import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;
import java.net.InetAddress;

public class FakeRtpSocket implements RtpSocket{
	private final InetAddress mRemoteAddress;
	private final int mRemotePort;
	private final int mLocalPort;

	public FakeRtpSocket(InetAddress remoteAddress, int remotePort) {
		mRemoteAddress = remoteAddress;
		mRemotePort = remotePort;
		// nextInt(16384) gives 0 to 16383, so the port is always even and lies between (0+1024)*2
		// = 2048 and (16383+1024)*2 = 34814.
		mLocalPort = (TrainerApplication.getApplicationRandomizer().nextInt(16384)+1024)*2;
	}

	@Override
	public void send(RtpPacket rtpp) throws IOException {
		// do nothing
	}

	@Override
	public InetAddress getRemoteAddress() {
		return mRemoteAddress;
	}

	@Override
	public int getRemotePort() {
		return mRemotePort;
	}

	@Override
	public int getLocalPort() {
		return mLocalPort;
	}

	@Override
	public void close() {
		// do nothing
	}

}
