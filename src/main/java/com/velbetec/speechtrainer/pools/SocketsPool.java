package com.velbetec.speechtrainer.pools;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A pool of sockets.
 */
public class SocketsPool {
	/**
	 * Creates a SIP socket to whatever address we currently use as SIP server.
	 * @return the new socket. THIS MUST BE RELEASED!
	 * @throws java.io.IOException
	 */
	synchronized public static PoolableSocket createSipSocket() throws IOException {
		return createSipSocket(TrainerApplication.getConfig().getSipServerAddress(), TrainerApplication.getConfig().getSipServerPort());
	}

	/**
	 * Creates a socket to a SIP server that resides on the given address.
	 *
	 * @param address IP or hostname to the server
	 * @param port port to connect to on the server
	 * @return a socket that can be used to talk to this specific server. THIS MUST BE RELEASED!
	 */
	synchronized public static PoolableSocket createSipSocket(String address, int port) throws UnknownHostException, IOException {
		return createSocket(address, port);
	}

	synchronized public static PoolableSocket createSocket(String address, int port) throws UnknownHostException, IOException {
		return new PoolableSocket(address, port);
	}

	/**
	 * Sockets that can be released when no longer used.
	 */
	public static class PoolableSocket extends Socket implements Poolable {
		private static final String TAG = "SP_ST PoolableSocket";

		PoolableSocket(String address, int port) throws UnknownHostException, IOException {
			super();
			SpLog.d(TAG, "Creating socket to "+address+":"+port);
			setSoTimeout(15000);
			setTcpNoDelay(true);
			connect(new InetSocketAddress(address, port), 10000);
			SpLog.d(TAG, "Socket connected to "+address+":"+port+". Remote IP is "+getRemoteIP());
		}

		private String getRemoteIP() {
			return ((InetSocketAddress)getRemoteSocketAddress()).getAddress().getHostAddress();
		}

		@Override
		public void release() {
			// Default implementation simply does nothing.
			// Inheriting classes should return socket to a pool
		}
	}
}
