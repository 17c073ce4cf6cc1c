package com.velbetec.speechtrainer.recognizer;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannel;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.sip.SipClient;
import com.velbetec.speechtrainer.sip.SipClientFactory;

import java.io.IOException;

/**
 * A class that manages the connection to ASR server, including SIP session, creating and keeping the recognize channel alive and operational
 */
class RecognizerChannelImpl implements RecognizerChannel {
	private static final String TAG = "SP_ST RecognizerChannel";

	// Giving up on this connection after 10 failures of host
	private static final int MAX_CONNECTION_ERRORS = 10;
	private final Object mConnectingMonitor = new Object();
	private SipClient mSipClient;
	private NetworkedRecognizer mMrcpClient;
	private final Object mStateMonitor = new Object();
	private int mConnectionErrorsCount = 0;
	private MrcpClient.MrcpClientEventsListner mListener = null;

	private final Object mConnectedMonitor = new Object();
	private RecognizerChannelState mConnected = RecognizerChannelState.Disconnected;
	private boolean mWork = true;
	private boolean mRecreationRequired;

	private final Thread mConnectorThread;
	
	public RecognizerChannelImpl(Context appContext) {
		// Creating a thread that will connect and keep alive connection to SIP and MRCP servers
		mConnectorThread = new Thread() {
			@Override
			public void run() {
				super.run();
				SpLog.i(TAG, "RecognizerChannel thread started!");
				final Object keepAliveKey = OriginOfLifeService.keepMeAlive(appContext);
				mRecreationRequired = true;

				// Keep trying to connect
				mConnectionErrorsCount = 0;
				while (shouldRecognizerThreadLoopRun()) {
					try {
						boolean isLocalRecreationRequired;
						synchronized (mStateMonitor) {
							isLocalRecreationRequired = mRecreationRequired;
						}
						mConnectionErrorsCount++;
						if (isLocalRecreationRequired) {
							connectorThreadFunction();
						}
						// Cleaning state and waiting until next re-creation request
						synchronized (mStateMonitor) {
							mConnectionErrorsCount = 0;
							mRecreationRequired = false;
							mStateMonitor.wait(20000);
							if (mWork && !mRecreationRequired && mSipClient != null) {
								if(mMrcpClient.isIdleEnough()) {
									SpLog.i(TAG, "Closing recognizing channel due to inactivity. It will come up when needed.");
									RecognizerChannelProvider.releaseChannel();
								} else {
									try {
										SpLog.d(TAG, "Performing keep alive SIP");
										mSipClient.performKeepAlive();
										SpLog.d(TAG, "Performing keep alive MRCP");
										mMrcpClient.performKeepAlive();
									} catch (Exception e) {
										recreateConnections();
										SpLog.e(TAG, "Failed to perform SIP keep-alive. Requesting channel recreation.");
									}
								}
							}
						}
					} catch (SecurityException e) {
						// Security error from the SIP server. Closing the connection.
						SpLog.w(TAG, "Got a security error from SIP server. Closing the connection.");
						RecognizerChannelProvider.releaseChannel();
					} catch (Exception e) {
						e.printStackTrace();
						// Some other error... Waiting some till trying again
						try {
							if (mWork) {
								// sleep only if we weren't asked to exit
								Thread.sleep(2500);
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				closeSockets();
				RecognizerChannelProvider.releaseChannel();
				OriginOfLifeService.noNeedToKeepMeAlive(appContext, keepAliveKey);
				SpLog.i(TAG, "RecognizerChannel thread ended!");
			}
		};
		mConnectorThread.start();
	}

	/**
	 * This function is responsible to establish the connection and change connection status.
	 * mMrcpClient and mSipClient will be set only in case of success.
	 */
	private void connectorThreadFunction() throws IOException {

		closeSockets();

		// The new clients are kept in local variables, so they can be closed in case of failure.
		SipClient sipClient = null;
		NetworkedRecognizer mrcpClient = null;

		/*
		 * Connections are held in local variables and set to the data members only at the end, in case of success.
		 * Creating them is protected by a single lock.
		*/

		synchronized (mConnectingMonitor) {
			try {
				SpLog.i(TAG, String.format("Connecting to SIP server at %s:%d",TrainerApplication.getConfig().getSipServerAddress(), TrainerApplication.getConfig().getSipServerPort()));
				sipClient = SipClientFactory.createSipClient();

				SpLog.d(TAG, "Creating MRCP channel...");
				mrcpClient = sipClient.createMrcpChannel();
				mrcpClient.setMrcpClientEventsListner(mListener);

			} catch (IOException e) {
				synchronized (mConnectedMonitor) {
					mConnected = RecognizerChannelState.NetworkError;
					mConnectedMonitor.notifyAll();
				}
				closeClients(sipClient, mrcpClient);
				// Re-throwing the exception so higher level may decide how to proceed
				throw e;
			} catch (SecurityException e) {
				synchronized (mConnectedMonitor) {
					if(LmsConnectorImpl.timePassed(TrainerApplication.getLmsConnector().getUserData().getLicenseExpirationUtcTime())) {
						mConnected = RecognizerChannelState.NoLicenseError;
					} else {
						mConnected = RecognizerChannelState.NoSessionKeyError;
					}
					mConnectedMonitor.notifyAll();
				}
				closeClients(sipClient, mrcpClient);
				throw e;
			}
		}

		synchronized (mStateMonitor) {
			mSipClient = sipClient;
			mMrcpClient = mrcpClient;
			mMrcpClient.setMrcpClientEventsListner(mListener);
		}

		synchronized (mConnectedMonitor) {
			mConnected = RecognizerChannelState.Connected;
			mConnectedMonitor.notifyAll();
		}
	}

	private void closeClients(SipClient sipClient, NetworkedRecognizer mrcpClient){
		if (sipClient != null) {
			sipClient.close();
		}
		if (mrcpClient != null) {
			mrcpClient.close();
		}
	}

	/**
	 * Close all existing connections (if any)
	 */
	private void closeSockets() {
		final SipClient sipClient;
		final NetworkedRecognizer mrcpClient;
		synchronized (mStateMonitor) {
			// Taking the current clients and clearing the members
			sipClient = mSipClient;
			mSipClient = null;
			mrcpClient = mMrcpClient;
			mMrcpClient = null;
		}

		// Closing is done in a separate thread since it might take time for SipClient to respond or fail and we don't want to leave our callers waiting/hanging for long
		new Thread() {
			@Override
			public void run() {
				super.run();
				closeClients(sipClient, mrcpClient);
			}
		}.start();
	}

	@Override
	public void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listener) {
		synchronized (mStateMonitor) {
			mListener = listener;
			if (mMrcpClient != null) {
				mMrcpClient.setMrcpClientEventsListner(listener);
			}
		}
	}

	@Override
	public RecognizeOptionResponse recognizeRequest(RecognizeOption[] options) throws IOException {
		return recognizeRequest(options, false);
	}

	private RecognizeOptionResponse recognizeRequest(RecognizeOption[] options, boolean reconnectIfErrorOccurs) throws IOException {
		final RecognizeOptionResponse response;
		final NetworkedRecognizer mrcpClient;
		synchronized (mStateMonitor) {
			mrcpClient = this.mMrcpClient;
		}
		try {
			if (mrcpClient == null) {
				SpLog.w(TAG, "No MRCP client! Returning null response.");
				throw new IOException("No MRCP Client");
			} else {
				response = mrcpClient.recognizeRequest(options);
			}
		} catch (IOException e) {
			boolean clientSame;
			synchronized (mStateMonitor) {
				clientSame = (mrcpClient == this.mMrcpClient);
			}

			// If the error came from the current client, the connection is marked as failed; otherwise the request is retried
			if (clientSame) {
				synchronized (mConnectedMonitor) {
					mConnected = RecognizerChannelState.NetworkError;
				}
				e.printStackTrace();
				if (reconnectIfErrorOccurs) {
					SpLog.w(TAG, "Got IO error from socket, will try to reconnect once...");
					connectorThreadFunction();
					return recognizeRequest(options, false);
				} else {
					throw e;
				}
			} else {
				return recognizeRequest(options, false);
			}
		}
		return response;
	}

	public void close() {
		synchronized (mConnectedMonitor) {
			if (mConnected == RecognizerChannelState.Connected) {
				mConnected = RecognizerChannelState.Disconnected;
			}
		}

		mWork = false;
		synchronized (mStateMonitor) {
			mStateMonitor.notifyAll();
		}
	}

	@Override
	public void recreateConnections() {
		SpLog.d(TAG, "Sip/Mrcp clients are disconnected! Requesting reconnecting");
		synchronized (mConnectedMonitor) {
			mConnected = RecognizerChannelState.Disconnected;
		}
		synchronized (mStateMonitor) {
			mConnectionErrorsCount = 0;
			mRecreationRequired = true;
			mStateMonitor.notifyAll();
		}
	}

	@Override
	public RecognizerChannelState waitForConnection(int msTimeout) {
		RecognizerChannelState retVal;
		synchronized (mConnectedMonitor) {
			if (mConnected == RecognizerChannelState.Connected) {
				// Already connected, no need to wait
				retVal = RecognizerChannelState.Connected;
			} else {
				try {
					long targetTime = System.currentTimeMillis() + msTimeout;
					long timeRemaining = msTimeout;
					while (mConnected != RecognizerChannelState.Connected && timeRemaining > 0) {
						if (TrainerApplication.getConfig().DEBUG()) {
							SpLog.d(TAG, "Waiting for connection for " + timeRemaining + "ms...");
						}
						mConnectedMonitor.wait(timeRemaining);

						// In case this exits (spuriously?) recalculate timeout and wait again
						timeRemaining = targetTime - System.currentTimeMillis();
					}
					SpLog.i(TAG, "Done waiting for connection. Connection state is " + mConnected);
					retVal = mConnected;
				} catch (InterruptedException e) {
					e.printStackTrace();
					retVal = RecognizerChannelState.Disconnected;
				}
			}
		}
		return retVal;
	}

	@Override
	public void stopRecognize() {
		final NetworkedRecognizer mrcpClient;
		synchronized (mStateMonitor) {
			mrcpClient = mMrcpClient;
		}
		if (mrcpClient == null) {
			SpLog.w(TAG, "No MRCP client! Returning null response.");
		} else {
			mrcpClient.stopRecognize();
		}
	}

	private boolean shouldRecognizerThreadLoopRun() {
		boolean retVal = false;
		if (mWork) {
			if (mConnectionErrorsCount < MAX_CONNECTION_ERRORS) {
				if (LmsConnectorImpl.isApplicationAsrLicensed()) {
					retVal = true;
				}
			} else {
				SpLog.w(TAG, "Tried to re-connect to SIP server way too many times (" + mConnectionErrorsCount + " times). I'll give up.");
				mConnectionErrorsCount = 0;
				retVal = false;
			}
		} else {
			SpLog.d(TAG, "Recognizer channel is marked as NOT WORKING");
		}
		return retVal;
	}
}
