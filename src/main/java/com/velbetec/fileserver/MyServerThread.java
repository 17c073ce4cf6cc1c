/*
 * Accept loop that starts one FileProviderSocketHandler thread for each incoming connection until
 * stopServerThread is called.
 */
package com.velbetec.fileserver;

import com.velbetec.common.SpLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class MyServerThread extends Thread {
	private static final String TAG = "SP_ST FSThread";
	private final ServerSocket mServerSocket;
	
	private boolean mRun = true;
	public MyServerThread(ServerSocket serverSocket) {
		mServerSocket = serverSocket;
	}
	
	/**
	 * Closing the socket makes a blocked accept throw, so run leaves its loop after the 1.5-second
	 * pause once it sees mRun is false.
	 */
	public void stopServerThread() {
		mRun = false;
		
		try {
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		super.run();
		
		while (mRun) {
			try {
				SpLog.d(TAG, "Waiting for Encrypted File request...");
				
				Socket s = mServerSocket.accept();
				
				SpLog.d(TAG, "Got a request from '%s'!", s.getRemoteSocketAddress().toString());
				
				FileProviderSocketHandler fileProvider = new FileProviderSocketHandler(s);
				fileProvider.start();
			} catch (IOException e) {
				e.printStackTrace();
				
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
