package com.velbetec.fileserver;

import android.net.Uri;

import com.velbetec.common.SpLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/*
 *	This is the main entry point to try create decrypting server for local files
 *	to be used by MediaPlayer. Do not modify, unless you know what you do especially
 *	since there's some native code.
 */
public class LuffabackHttpFileServer {
	private static final String TAG = "SP_ST FSvr";
	
	private final MyServerThread mServerThread;
	
	private final String mLocalHostUrlTemplate;
	
	public LuffabackHttpFileServer() throws UnknownHostException, IOException {
		String localHost = "127.0.0.1";
		ServerSocket serverSocket = new ServerSocket(0, 3, InetAddress.getByName(localHost));
		serverSocket.setReuseAddress(true);
		
		int port = serverSocket.getLocalPort();
		
		mLocalHostUrlTemplate = String.format("http://%s:%d%s", localHost, port, "%s");
		
		SpLog.d(TAG, "Starting local encrypted file server on local address %s on port %d. Template is '%s'", localHost, port, mLocalHostUrlTemplate);
		
		mServerThread = new MyServerThread(serverSocket);
		mServerThread.start();
	}

	//Call this method every time you create MediaPlayer, VideoView
	public Uri getLuphabackHttpFileServerUriForUri (Uri uri) {
		Uri toReturn;
		
		if (uri == null) {
			toReturn = uri;
		} else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("file")) {
			if (new File(uri.getPath()).exists()) {
				//Plain file exists - just return original file
				toReturn = uri;
			} else {
				String toUse = String.format(mLocalHostUrlTemplate, uri.getPath());
				toReturn = Uri.parse(toUse);
			}
		} else {
			toReturn = uri; 
		}

		SpLog.d(TAG, "For file '%s' will use URI '%s'", uri, toReturn);
		
		return toReturn;
	}
}
