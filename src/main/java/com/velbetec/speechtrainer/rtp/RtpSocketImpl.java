package com.velbetec.speechtrainer.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * RTP socket for outgoing RTP packets
 * 
 */
public class RtpSocketImpl implements RtpSocket {

	private final InetAddress mRemoteIp;
	private final int mRemortRtpPort;
	private final DatagramSocket mSocket;

	/**
	 * @param remoteIp : ip address of the remote server
	 * @param remotePort : RTP port of the remote server
	 * @param localPort : local port to bind to
	 * @throws SocketException 
	 * @throws UnknownHostException 
	 */
	public RtpSocketImpl(String remoteIp, int remotePort, int localPort) throws SocketException, UnknownHostException {
		// May resolve a host name. This fails with UnknownHostException before any socket is
		// opened.
		mRemoteIp = InetAddress.getByName(remoteIp);
		mRemortRtpPort = remotePort;
		// A localPort of 0 binds any free port, and getLocalPort reports the one chosen.
		mSocket = new DatagramSocket(null);
		try {
			mSocket.setReuseAddress(true);	// to allow reusing recently used addresses
			mSocket.bind(new InetSocketAddress(localPort));
		} catch (SocketException e) {
			mSocket.close();
			throw e;
		}
	}

	@Override
	public void send(RtpPacket rtpp) throws IOException {
		// This array is replaced below. The packet's own buffer is sent from offset 0 up to its
		// length.
		DatagramPacket datagram = new DatagramPacket(new byte[1024], 0, 1024);
		datagram.setData(rtpp.packet);
		datagram.setLength(rtpp.packet_len);
		datagram.setAddress(mRemoteIp);
		datagram.setPort(mRemortRtpPort);
		mSocket.send(datagram);
	}

	@Override
	public InetAddress getRemoteAddress() {
		return mRemoteIp;
	}

	@Override
	public int getRemotePort() {
		return mRemortRtpPort;
	}

	@Override
	public int getLocalPort() {
		return mSocket.getLocalPort();
	}

	@Override
	public void close() {
		mSocket.close();
	}
}
