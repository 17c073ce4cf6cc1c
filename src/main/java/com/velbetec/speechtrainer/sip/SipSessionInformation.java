package com.velbetec.speechtrainer.sip;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * Information about the connection to the server.
 * 
 * On the one hand, it manages information that is relevant to what we present to the outside
 * in order to keep the right headers. On the other side, it keeps state information relevant 
 * to the current connection to the SIP server
 * 
 */
public class SipSessionInformation {
	private static final String TAG = "SP_ST SipSessionInformation"; 
	
	/**
	 * The SIP server address 
	 */
    private String mSipServerIp;
    /**
     * The SIP server port 
     */
    private int mSipServerPort;

    /**
     * The local IP we use 
     */
    private final String mLocalIp;
    /**
     * The local port to send to the server 
     */
    private final int mLocalSipPort;
    
    /**
     * The SIP session call ID 
     */
    private final String mSipCallId;

    /**
     * The MRCP server we negotiated on
     */
    private String mMrcpServerIp;
    /**
     * The MRCP port we negotiated on 
     */
    private int mMrcpServerPort;
    
    /**
     * THe ID of the channel we negotiated on 
     */
    private String mMrcpChannelId;
    /**
     * The server caller TAG 
     */
    private String mServerCallerTag;
    /**
     * The number of the current SIP call 
     */
    private int mCurrentSequence = 0;// Will be increased to 1 before start

    /**
     * Create a new SipSessionInformation. This will not contact the server in any way, so it is safe to call from the GUI thread 
     * @param sipServerIp The server address to reach for SIP traffic
     * @param sipServerPort The port to contact at the server 
     */
    public SipSessionInformation(String localIp, int localSipPort, String sipServerIp, int sipServerPort) {
        // The local endpoint is fixed for the object's life. The server endpoint can change on
        // redirection.
        mLocalIp = localIp;
        mLocalSipPort = localSipPort;

        mSipServerIp = sipServerIp;
        mSipServerPort = sipServerPort;

        // Generated once per instance, so the same call ID is kept across SIP redirections.
        mSipCallId = generateCallId();
        SpLog.d(TAG, String.format("Creating MrcpSession info: local address '%s:%d', server address: '%s:%d', call ID: %s", mLocalIp, mLocalSipPort, mSipServerIp, mSipServerPort, mSipCallId));
    }

    /** Update the SIP server address after we have been redirected
     * 
     */
    void onSipRedirection(String newSipServer, int newSipPort) {
        // Only the server endpoint changes. The call ID, local endpoint, sequence counter and MRCP
        // data are kept.
        mSipServerIp = newSipServer;
        mSipServerPort = newSipPort;
    }

    /**
     *  Get the next call number to use 
     * @return One larger than the last returned value 
     */
    public synchronized int getNextSequence() {
        // Synchronized so that concurrent callers get distinct numbers. The first call returns 1.
        // There is no overflow check, so the value wraps negative after Integer.MAX_VALUE.
        mCurrentSequence++;
        return mCurrentSequence;
    }

	/**
	 *  Get the current call number that we are on. Unlike getNextSequence, this shall always return the same value 
	 * @return The last value returned by getNextSequence 
	 */
    public synchronized int getCurrentSequence() {
    	// Returns 0 until getNextSequence has been called.
    	return mCurrentSequence;
    }
    
    private static String generateCallId() {
        // Both values lie in 0 to Integer.MAX_VALUE - 1, so they are never negative.
        final int callId = TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE);
        final int callIdSuffix = TrainerApplication.getApplicationRandomizer().nextInt(Integer.MAX_VALUE);

        // For example, 12345 and 678 give "12345A678". The "A" keeps the two numbers apart.
        return Integer.toString(callId) + "A" + Integer.toString(callIdSuffix);
    }

    /**
     * Return the address of the SIP server we talk with 
     */
    public String getSipServerIp() {
        return mSipServerIp;
    }
    /**
     * Get the port of the SIP server we are talking to 
     */
    public int getSipServerPort() {
        return mSipServerPort;
    }

    /** 
     * Return the local address that we talk from 
     */
    public String getLocalIp() {
        return mLocalIp;
    }

    /**
     * Return the port at our side that we listen to SIP on 
     */
    public int getLocalSipPort() {
        return mLocalSipPort;
    }

    /**
     * Get the call ID assigned to thos session 
     */
    public String getCallId() {
        return mSipCallId;
    }
    
    /** 
     * Save information about the MRCP server we connect to 
     * @param mrcpServerIp The server address of this server 
     * @param mrcpServerPort The server port
     */
    public void setMrcpServer(String mrcpServerIp, int mrcpServerPort) {
        SpLog.d(TAG, "MrcpServerIp is " + mrcpServerIp + "MrcpServerPort is " + mrcpServerPort);
        mMrcpServerIp = mrcpServerIp;
        mMrcpServerPort = mrcpServerPort;
    }

    /** 
     * Return the address of the server we talk on 
     * @return the address we accquired 
     */
    public String getMrcpServerIp() {
        return mMrcpServerIp;
    }
    
    /** 
     * Return the port of the server we talk on 
     * @return the port we accquired 
     */
    public int getMrcpServerPort() {
        return mMrcpServerPort;
    }
    
    /**
     * Save an MRCP channel that we got in the SIP signaling pharse 
     */
    public void setMrcpChannelId(String mrcpChannelId) {
        SpLog.d(TAG, "Mrcp channel ID is " + mrcpChannelId);
        mMrcpChannelId = mrcpChannelId;
    }

    /**
     * Return the MRCP channel that we accquired for the session 
     */
    public String getMrcpChannelId() {
        return mMrcpChannelId;
    }

    /**
     * Save the server TAG that was returned by the server 
     * @param serverCallerTag
     */
    public void setServerCallerTag(String serverCallerTag) {
        SpLog.d(TAG, "Server caller TAG is " + serverCallerTag);
        mServerCallerTag = serverCallerTag;
    }

    /**
     * Get the "server tag" we have accquired with the server  
     */
    public String getServerCallerTag() {
        return mServerCallerTag;
    }
}
