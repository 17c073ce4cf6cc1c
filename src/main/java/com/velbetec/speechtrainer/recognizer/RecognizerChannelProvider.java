/*
 * Hands out one process-wide recognizer channel, created lazily from the context stored by
 * setAppContext. getChannel and releaseChannel are synchronized on the class, so creation and
 * teardown never interleave. Releasing closes the current channel and clears the reference, so the
 * next getChannel builds a fresh one.
 */
package com.velbetec.speechtrainer.recognizer;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;

import java.io.IOException;

/**
 * A singleton class that manages the recognizer channel
 */
public class RecognizerChannelProvider {
	private final static String TAG = "SP_" + "STRecognizerChannelProvider";
	
	public enum RecognizerChannelState {
		Connected,
		Disconnected,
		NetworkError,
		NoLicenseError,
		NoSessionKeyError,
	}

	public interface Recognizer {
		public void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listner);
		public RecognizeOptionResponse recognizeRequest(RecognizeOption ro[]) throws IOException;
		public void stopRecognize();
	}
	
	public interface RecognizerChannel extends Recognizer{
		public RecognizerChannelState waitForConnection(int timeoutMillis);
		public void recreateConnections();
	}
	
	private static Context msAppContext;
	private static RecognizerChannelImpl msChannel;

	public static void setAppContext(Context context) {
		msAppContext = context;
	}

	/**
	 * The context is read only when a channel is created, so setAppContext must run before the
	 * first call; a later context change never reaches an existing channel.
	 */
	public synchronized static RecognizerChannel getChannel() {
		if (msChannel == null) {
			msChannel = new RecognizerChannelImpl(msAppContext);
		}
		return msChannel;
	}

	public synchronized static void releaseChannel() {
		SpLog.i(TAG, "releaseChannel requested");
		if (msChannel != null){
			SpLog.i(TAG, "Killing recognize channel...");
			msChannel.close();
		}
		msChannel = null;
	}
}
