package com.velbetec.speechtrainer.sip;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.http.StreamReceiver;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.pools.SocketsPool;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.rtp.RtpSocketImpl;
import com.velbetec.speechtrainer.sip.response.ContentInviteResponse;
import com.velbetec.speechtrainer.sip.response.ContentResponse;
import com.velbetec.speechtrainer.sip.response.HeaderResponse;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This Object handles the SIP client authentication and SIP session with the server. (ie: invite, ack , bye etc)
 * 
 */
class SipClientImpl implements SipClient {
    private static final String TAG = "SP_ST SipClient";
    /**
     * Counts consecutive 3xx replies. A 1xx or 2xx resets it, and the tenth in a row aborts the
     * invite.
     */
    private int mRedirections = 0;
    /**
     * Set only after a 2xx to INVITE and never cleared. close() sends BYE only when it is true.
     */
    private boolean mByeRequired = false;

    private SocketsPool.PoolableSocket mSipSocket; 
    private final SipSessionInformation mSessionInfo;
    private final TCPMessages mMessagesBuilder;
    private RtpSocket mRtpSocket;

    // /////////////////////////////////////////////////////////////
    // //////////////// Methods
    // /////////////////////////////////////////////////////////////

    /**
     * Create a new session handler ready to use. This includes reserving the connection to
     *  the server but not initiating a session
     */
    public SipClientImpl() throws IOException {
    	// basic create 
    	mSipSocket = SocketsPool.createSipSocket();
    	// Built from the pooled socket's own endpoints, so the socket must already be connected.
    	// The local address and port stay fixed even after a redirection replaces the socket.
    	mSessionInfo = new SipSessionInformation(mSipSocket.getLocalAddress().getHostAddress(), mSipSocket.getLocalPort(), mSipSocket.getInetAddress().getHostAddress(), mSipSocket.getPort());
    	mMessagesBuilder = new TCPMessages(mSessionInfo);
    }

    /**
     * Create the MRCP client that will listen to the recognition process 
     * 
     * @return The newly created recognizer 
     * @throws IOException if there was an error talking to the server 
     * @throws SecurityException if we do not have authorization to perform this operation
     */
    @Override
	public NetworkedRecognizer createMrcpChannel() throws IOException, SecurityException {
		// Set RTP socket
        StepSipInvite();
        // Start MRCP connection
        return new MrcpClient(mSessionInfo, mRtpSocket);
    }

    /**
     * Sends INVITE and waits past any 1xx replies. It ACKs any final reply of 200 or more, then
     * acts on the status class. A 3xx recurses with a new socket, and every other non-2xx closes
     * and throws.
     */
    private void StepSipInvite() throws IOException, SecurityException {
        // Chosen before the INVITE so that the same port is offered to the server and bound by the
        // RTP socket.
        final int localRtpPort = randomizeLocalPort();

        Response response; 
        TrainerApplication.getNaa().notifySipOptionsStart();
        try {
	        final byte[] msg = mMessagesBuilder.createMsg_01_SIP_INVITE(localRtpPort);
	        mSipSocket.getOutputStream().write(msg);
	        // receive a response from the server
	        response = receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
				@Override
				public HeaderResponse createHeader(String header) throws IOException {
					return new HeaderResponse(header);
				}
			}, new ContentResponseFactory() {
				@Override
				public ContentResponse createContent(String content) throws IOException {
					return new ContentInviteResponse(content);
				}
			});
	        // "End" is reported only on success. "TimingDone" always runs through the finally
	        // block, even when an exception is thrown.
	        TrainerApplication.getNaa().notifySipOptionsEnd();
        } catch (IOException e) {
            SpAnalytics.onAsrConnectionError(mSipSocket.getInetAddress().toString(),e);
        	throw e;
        } catch (SecurityException e) {
            SpAnalytics.onAsrConnectionError(mSipSocket.getInetAddress().toString(),e);
        	throw e;
        } finally {
            TrainerApplication.getNaa().notifySipOptionsTimingDone();
        }

        // Every final reply is ACKed before it is handled, including errors. The To tag is stored
        // first, so it is already in the session info that mMessagesBuilder holds when the ACK is
        // built.
        if (response.Header.Response >= 200) {
            mSessionInfo.setServerCallerTag(response.Header.ToTag);

            StepSipAck();
        }

        if (response.Header.Response >= 200 && response.Header.Response <= 299) {
            SpLog.d(TAG, "Got OK response from SIP");
            mRedirections = 0;
            mByeRequired = true;
            // A 2xx must carry a body. Content is null when ContentLength is 0.
            ContentInviteResponse inviteDetails = (ContentInviteResponse)response.Content;
            // MRCP uses the SIP server's host. Only the port comes from the reply body.
            mSessionInfo.setMrcpServer(mSessionInfo.getSipServerIp(), inviteDetails.MrcpServerPort);
            mSessionInfo.setMrcpChannelId(inviteDetails.MrcpChannelId);

            createRtpPort(inviteDetails.RtpPort, localRtpPort);
        } else if (response.Header.Response >= 300 && response.Header.Response <= 399) {
            mRedirections++;
            // The counter is not reset on a redirect, so the recursion is at most ten levels deep.
            if (mRedirections == 10) {
                throw new SocketException("Got too many redirections requests!");
            }
            SpLog.d(TAG, "Got REDIRECT response to " + response.Header.ContactIp + ":" + response.Header.ContactPort);
            // Now, close this socket and create a new socket to the new IP
            close();
            mSessionInfo.onSipRedirection(response.Header.ContactIp, response.Header.ContactPort);
            mSipSocket = SocketsPool.createSipSocket(mSessionInfo.getSipServerIp(), mSessionInfo.getSipServerPort());
            // No need to break out. If the next request will fail, it will fail. 
            StepSipInvite();
        } else if (response.Header.Response >= 400 && response.Header.Response <= 499) {
            SpLog.w(TAG, "Got unauthorized response from server!");
            close();
            throw new SecurityException("You are not authorized to use this ASR server!");
        } else if (response.Header.Response >= 500 && response.Header.Response <= 599) {
            SpLog.w(TAG, "Got server-unavailable response from server!");
            close();
            throw new IOException("Server is unavailable!");
        } else {
            SpLog.w(TAG, "Got unknown HTTP response from server! Response " + response.Header.Response + "\n" + response.Header.Header);
            close();
            throw new SocketException("Got unknown HTTP response from server! Response " + response.Header.Response);
        }
    }

    /**
     * Closes any previous RTP socket first, so that a repeated successful invite does not leave
     * the old one open.
     */
    private synchronized void createRtpPort(final int serverRtpPort, final int localRtpPort) throws SocketException, UnknownHostException
    {
        if (null != mRtpSocket) {
        	mRtpSocket.close();
            mRtpSocket = null;
        }

        SpLog.d(TAG, "Creating RTP socket to " + mSessionInfo.getSipServerIp() + ":" + serverRtpPort + " from local port:" + localRtpPort);
        mRtpSocket = new RtpSocketImpl(mSessionInfo.getSipServerIp(), serverRtpPort, localRtpPort );
    }

    @SuppressWarnings("boxing")
	private int randomizeLocalPort() {
    	// TODO Consider using something other than random for this (ie - round robin)
        return 4000 + 2 * TrainerApplication.getApplicationRandomizer().nextInt(4000);
    }

    private void StepSipAck() throws IOException {
        final byte[] msg = mMessagesBuilder.createMsg_02_SIP_ACK();
        mSipSocket.getOutputStream().write(msg);
    }

    /**
     * Returns the first reply whose status is not 1xx. On each 1xx the loop keeps reading.
     */
    private Response receiveValidResponseFromSipChannel(HeaderResponseFactory headerFactory, ContentResponseFactory contentFactory) throws IOException {
    	while (true) {
	        final String header = StreamReceiver.getResponseHeaderFromSocket(mSipSocket);
	
	        String content = null;
	        HeaderResponse hr = headerFactory.createHeader(header); 
	        // The body is read whatever the status, so the next header read starts at a message
	        // boundary.
	        if (hr.ContentLength > 0) {
	            content = StreamReceiver.getResponseContentFromSocket(mSipSocket, hr.ContentLength);
	        }
	        if (hr.Response >= 100 && hr.Response <= 199) {
	            SpLog.d(TAG, "Got waiting response. Will continue to wait");
	        } else {
	            ContentResponse cr = null;
	            // The content factory runs only when there is a body. Otherwise Content is null.
	            if (hr.ContentLength > 0) {
	            	cr = contentFactory.createContent(content);
	            }
	            return new Response(hr, cr);
	        }
    	}
    }

    /**
     * These let each request choose how its reply body is parsed.
     */
    private interface HeaderResponseFactory {
    	HeaderResponse createHeader(String header) throws IOException;
    }

    private interface ContentResponseFactory {
    	ContentResponse createContent(final String contentValue) throws IOException;
    }

    private static class Response {
        public final HeaderResponse Header;
        public final ContentResponse Content;
        public Response(final HeaderResponse header, final ContentResponse content) {
            Header = header;
            Content = content;
        }
    }

    /** Send a keep-alive message to the server (this is a SIP OPTION message)
     * This operation should not be relevant if there is an MRCP connection open as well, in which case the server network timeout will be reset
     * 
     * @throws IOException if there is a problem with communication
     */
    public void performKeepAlive() throws IOException {
        // The reply status is ignored. Only I/O failures reach the caller.
        TrainerApplication.getNaa().notifySipOptionsStart();
        try {
            byte[] msg = mMessagesBuilder.createMsg_0x_SIP_OPTIONS();
            mSipSocket.getOutputStream().write(msg);
            // TODO Consider handling any errors that happen on this request (i.e. is this indeed a keep alive)
            // for now - we aren't actually parsing it at all 
            receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
				@Override
				public HeaderResponse createHeader(String header) throws IOException {
					return new HeaderResponse(header);
				}
			}, new ContentResponseFactory() {
				@Override
				public ContentResponse createContent(String content) throws IOException {
					// The body is still read from the socket by the receive loop, then discarded.
					return null; // we don't expect any content 
				}
			});
            TrainerApplication.getNaa().notifySipOptionsEnd();
        } catch (IOException e) {
            SpAnalytics.onAsrConnectionError(mSipSocket.getInetAddress().toString(),e);
        	throw e;
        } finally {
            TrainerApplication.getNaa().notifySipOptionsTimingDone();
        }
    }

    /**
     * Close the SIP session with the server, and release any associated resources with us
     */
    public void close() {
        try {
            // BYE is sent only after a successful INVITE. Otherwise only the socket is closed.
            if (mByeRequired) {
                SpLog.d(TAG, "Closing RTP socket");
                // The RTP socket is closed before BYE is sent.
                if (null != mRtpSocket) {
                	mRtpSocket.close();
                }

                SpLog.d(TAG, "Closing SIP session");
                byte[] msg = mMessagesBuilder.createMsg_03_SIP_BYE();
                mSipSocket.getOutputStream().write(msg);

                // TODO: If the return value is other than [200 OK] – Continue.
                receiveValidResponseFromSipChannel(new HeaderResponseFactory() {
					@Override
					public HeaderResponse createHeader(String header) throws IOException {
						return new HeaderResponse(header);
					}
				}, new ContentResponseFactory() {
					@Override
					public ContentResponse createContent(String content) throws IOException {
						return new ContentResponse(content);
					}
				});
            }
            // Skipped if the BYE exchange throws. The exception is printed, not rethrown.
            mSipSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }	
        
        // Outside the try block, so the socket is returned to the pool even after an IOException.
        mSipSocket.release();
    }
}
