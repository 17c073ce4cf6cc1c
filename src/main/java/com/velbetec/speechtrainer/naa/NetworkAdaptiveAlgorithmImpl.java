/*
 * Turns timed SIP OPTIONS and MRCP recognize round trips into a networking quality estimate, which
 * then drives the audio quality, the maximum packet size and the MRCP timeouts. Each start
 * notification stamps the current time, and the matching end stores the elapsed milliseconds in a
 * three-slot ring buffer for that protocol. Each stored sample recomputes the quality and calls
 * the listener only if the quality changed. When the estimate is Unknown, the audio quality falls
 * back to whether the device is on Wi-Fi or a mobile network. The ring buffers are guarded by
 * mRoundTripsMonitor, while the timestamps and the last quality are read and written without it.
 */
package com.velbetec.speechtrainer.naa;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.AudioQuality;

public class NetworkAdaptiveAlgorithmImpl implements NetworkAdaptiveAlgorithm {

	private static final String TAG = "SP_ST NAA";

	//Used to protect all roundtrips lap data.
	private final Object mRoundTripsMonitor = new Object();
	
	/**
	 * Holds the last three MRCP round trips in ms, and the index points at the next slot to
	 * overwrite; slots still at zero count as empty and are skipped when averaging.
	 */
	private long[] mMrcpRoundTrips = new long[3];
	private int mMrcpRoundTripsIndex = 0;
	
	private long[] mSipRoundTrips = new long[3];
	private int mSipRoundTripsIndex = 0;
	
	/**
	 * Holds the quality last passed to the listener, so the add methods can fire only on a change.
	 */
	private NetworkingQuality mLastNetworkQuality;
	
	private NetworkQualityStateListener mQualityChangedListener;
	
	/**
	 * Zero means no timing is in flight; a start notification sets the current time, and an end
	 * notification or TimingDone resets it to zero.
	 */
	private long mMrcpRoundTripStartTimestamp = 0;
	private long mSipOptionsRoundTripStartTimestamp = 0;	
	
	private final Context mAppContext;
	
	public NetworkAdaptiveAlgorithmImpl(Context applicationContext){
		mLastNetworkQuality = NetworkingQuality.Unknown;
		mQualityChangedListener = null;
		mAppContext = applicationContext;
	}
		
	@Override
	public void setNetworkQualityStateListener(
			NetworkQualityStateListener qualityChangedListener) {
		mQualityChangedListener = qualityChangedListener;
		// The listener gets the stored quality at once, and this value is only refreshed when a
		// sample is added while a listener is set.
		if(qualityChangedListener != null)
			mQualityChangedListener.onNetworkQualityChanged(mLastNetworkQuality);
	}
		
	public AudioQuality getCodecAudioQuality(){
		return getAudioQualityBasedOnNetworkQuality();
	}
	
	public int maximumAudioPacketSize(){
		int ans = 0;
		NetworkingQuality networkQuality = getCurrentNetworkingQuality();
		
		// Fair has no case of its own, so it takes the default of 420 bytes, the same as Unknown.
		switch (networkQuality){
		case Good:
			//For good connection we prefer to go with the max 
			ans = 520;
			break;
		case Low:
			ans = 350;
			break;
		case Bad :
			ans = 300;
			break;
		default:
			//If quality is unknown we suppose it is at least fair.
			ans = 420;
			break;
		}
		
		return ans;
	}
	
	private AudioQuality getAudioQualityBasedOnNetworkQuality() {
		AudioQuality ans = null;
		NetworkingQuality networkQuality = getCurrentNetworkingQuality();
		
		switch (networkQuality){
		case Good:
			ans = AudioQuality.High;
			break;
		case Fair: 
			ans = AudioQuality.Medium;
			break;
		case Low:
		case Bad:
			ans = AudioQuality.Low;
			break;
		default:
			// Only Unknown reaches this branch, so the estimate from timings always wins over the
			// network type once it exists.
			ans = getAudioQualityBasedOnNetworkType();
			break;
		}
		
		return ans;
	}
	
	private AudioQuality getAudioQualityBasedOnNetworkType() {
		AudioQuality ans = null;
		WifiManager wifiManager = (WifiManager) mAppContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    
		// A non-negative network id plus an ASSOCIATED or COMPLETED supplicant state is taken as a
		// live Wi-Fi link.
		if (wifiInfo != null && (wifiInfo.getNetworkId() >= 0)
				&& (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED
						|| wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)) {
        	//We should use High encoding rate (Will not affect the packet size.)
	    	SpLog.d(TAG, "WiFi connected! Will use High quality codec");
	    	ans = AudioQuality.High;
	    }
	    else{
	    	//We are probably connected via 3G 
	    	TelephonyManager tel = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
	    	int mobileNetworkType = tel.getNetworkType();
	    	// Only GPRS and EDGE map to Low; every other type, including an unknown one, gets
	    	// Medium.
	    	switch(mobileNetworkType){
	    	case TelephonyManager.NETWORK_TYPE_GPRS:
	    	case TelephonyManager.NETWORK_TYPE_EDGE:
	    		SpLog.d(TAG, "None 3G connected! Will use Low quality codec");
	    		ans = AudioQuality.Low;
	    		break;
	    	default: 
	    		SpLog.d(TAG, "3G connected! Will use Mediun quality codec (For higher quality codec use WiFi network)");
	    		ans = AudioQuality.Medium; 
	    		break;
	    	}
	    }
		return ans;
	}

	private long getCurrentMrcpRoundTrip(){
		long ans = 0;
		// Reads the timestamp into a local once, so the check and the subtraction see the same
		// value even if another thread resets it meanwhile.
		long currentRoundTripStartTime = mMrcpRoundTripStartTimestamp;
		//See if we have active roundtrip check now.
		if(currentRoundTripStartTime > 0){
			ans = System.currentTimeMillis() - currentRoundTripStartTime;
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "MRCP Roundtrip is currently " + ans + "ms");
		}
		else{
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "No MRCP Roundtrip check is currently active.");
		}
		return ans;
	}
	
	/**
	 * Averages only the filled slots, for example {800, 1200, 0} gives 2000 / 2 = 1000 ms; with no
	 * samples it returns 0.
	 */
	private long getAverageMrcpRoundTrip(){
		long ans = 0;
		long totalRoundTripMsec = 0;
		int amountOfRoundTrips = 0;
		
		synchronized (mRoundTripsMonitor) {
			for(long l : mMrcpRoundTrips){
				if(l > 0){
					totalRoundTripMsec += l;
					amountOfRoundTrips++;
				}
			}
		}

		if(amountOfRoundTrips > 0){
			ans = totalRoundTripMsec / amountOfRoundTrips;
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "MRCP Roundtrip avarege is " + ans + "ms");
		}
		else{
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "No MRCP roundtrips to report");
		}
		
		return ans;
	}
	
	private long getAverageSipRoundTrip(){
		long ans = 0;
		long totalRoundTripMsec = 0;
		int amountOfRoundTrips = 0;
		
		synchronized (mRoundTripsMonitor) {
			for(long l : mSipRoundTrips){
				if(l > 0){
					totalRoundTripMsec += l;
					amountOfRoundTrips++;
				}
			}
		}
		
		if(amountOfRoundTrips > 0){
			ans = totalRoundTripMsec / amountOfRoundTrips;
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "SIP Roundtrip avarege is " + ans + "ms");
		}
		else{
			if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "No SIP roundtrips to report");
		}
		
		return ans;
	}
	
	public int mrcpRecognizeRequestRoundTripMillisecondsTime(){
		int ans = 0;
		int averageMrcpRoundTrip = (int) getAverageMrcpRoundTrip();
		

		if(averageMrcpRoundTrip > 0){
			// The result is twice the average with a floor of 1500 ms, so an average of 600 gives
			// 1500 and 1000 gives 2000; with no samples it gives 3000.
			ans = Math.max(averageMrcpRoundTrip * 2, 1500);
		}
		else{
			ans = 3000;
		}
		return ans;
	}
	
	@Override
	public NetworkingQuality getCurrentNetworkingQuality() {
		NetworkingQuality ans = null;
		long realTimeRoundTrip = 0;
		
		//Get data that currently exists in system.
		long currentMrcp = getCurrentMrcpRoundTrip();
		long averageMrcp = getAverageMrcpRoundTrip();
		long averageSip = getAverageSipRoundTrip();
				
		int amountOfItems = 0;
		// With no MRCP request in flight, currentMrcp is 0, so the averages are used whenever an
		// MRCP average exists. For example, averageMrcp 1000, averageSip 400 and current 300 give
		// (1000 + 400 + 1000) / 2 = 1200, which is Good. If there is SIP data but no MRCP average,
		// 0 < 0 fails, the else branch uses the current value of 0, and the result is Unknown.
		if(currentMrcp < averageMrcp){
			//Current MRCP is below the average MRCP.
			//Compute average by previous information about MRCP and SIP
			if(averageMrcp > 0){
				amountOfItems++;
				realTimeRoundTrip += averageMrcp;
			}
			if(averageSip > 0){
				amountOfItems++;
				realTimeRoundTrip += averageSip;
				//SIP is used only for networking check we want the MRCP roundtrip will weigh more therefore 
				//we wrap it with extra 1 sec in order to see the average adjust to MRCP.
				realTimeRoundTrip += 1000;
			}
		}
		else{
			
			//Current MRCP has reached the average MRCP, so it alone
			//is used to return the current status 
			amountOfItems++;
			realTimeRoundTrip += currentMrcp;
		}
		
		if(amountOfItems == 0 || realTimeRoundTrip <= 0){
			ans =  NetworkingQuality.Unknown;
		}
		else{
			realTimeRoundTrip = realTimeRoundTrip / amountOfItems;
			
			// The thresholds are exclusive, so exactly 4000 ms is Low, 2200 ms is Fair and 1500 ms
			// is Good.
			if(realTimeRoundTrip > 4000){
				ans = NetworkingQuality.Bad;
			}
			else if(realTimeRoundTrip > 2200){
				ans = NetworkingQuality.Low;
			}
			else if(realTimeRoundTrip > 1500){
				ans = NetworkingQuality.Fair;
			}
			else if(realTimeRoundTrip > 0){
				ans = NetworkingQuality.Good;
			}
			else {
				ans = NetworkingQuality.Unknown;
			}
		}
		
		return ans;
	}

	@Override
	public void notifyRecognizeRequestStart() {
		// Calling start again before the end overwrites the earlier start, so only the latest
		// request is timed.
		mMrcpRoundTripStartTimestamp = System.currentTimeMillis();
	}

	@Override
	public void notifyRecognizeRequestEnd() {
		long currentRoundTripStartTime = mMrcpRoundTripStartTimestamp;
		// An end with no pending start does nothing. A round trip of 0 ms is not stored, because a
		// zero slot would read as empty, but the timing is still cleared.
		if(currentRoundTripStartTime > 0){
			long roundTrip = System.currentTimeMillis() - currentRoundTripStartTime;
			if(roundTrip > 0){
				if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "MRCP request round-trip took " + roundTrip + "ms.");
				addMrcpRoundTripData(roundTrip);
			}
			notifyRecognizeRequestTimingDone();
		}
	}

	@Override
	public void notifyRecognizeRequestTimingDone() {
		mMrcpRoundTripStartTimestamp = 0;
	}
	
	private void addMrcpRoundTripData(long sample){
		synchronized (mRoundTripsMonitor) {
			// Overwrites the oldest sample once all three slots are full.
			mMrcpRoundTrips[mMrcpRoundTripsIndex] = sample;
			mMrcpRoundTripsIndex++;
			if(mMrcpRoundTripsIndex >= mMrcpRoundTrips.length)
				mMrcpRoundTripsIndex = 0;
		}
		
		// Copies the listener to a local so a concurrent setNetworkQualityStateListener(null)
		// cannot cause a null call. The quality is recomputed after the monitor is released,
		// because getCurrentNetworkingQuality takes it again.
		NetworkQualityStateListener listener = mQualityChangedListener;
		if(listener != null){
			NetworkingQuality newQuality = getCurrentNetworkingQuality();
			if(newQuality != mLastNetworkQuality){
				listener.onNetworkQualityChanged(newQuality);
				mLastNetworkQuality = newQuality;
			}
		}
	}

	private void addSipRoundTripData(long sample){
		synchronized (mRoundTripsMonitor) {
			mSipRoundTrips[mSipRoundTripsIndex] = sample;
			mSipRoundTripsIndex++;
			if(mSipRoundTripsIndex >= mSipRoundTrips.length)
				mSipRoundTripsIndex = 0;
		}
		NetworkQualityStateListener listener = mQualityChangedListener;
		if(listener != null){
			NetworkingQuality newQuality = getCurrentNetworkingQuality();
			if(newQuality != mLastNetworkQuality){
				listener.onNetworkQualityChanged(newQuality);
				mLastNetworkQuality = newQuality;
			}
		}
	}
	
	@Override
	public void notifySipOptionsStart() {
		mSipOptionsRoundTripStartTimestamp = System.currentTimeMillis();
	}

	@Override
	public void notifySipOptionsEnd() {
		long currentRoundTripStartTime = mSipOptionsRoundTripStartTimestamp;
		if(currentRoundTripStartTime > 0){
			long roundTrip = System.currentTimeMillis() - currentRoundTripStartTime;
			if(roundTrip > 0){
				if(TrainerApplication.getConfig().DEBUG()) SpLog.d(TAG, "SIP OPTIONS request round-trip took " + roundTrip + "ms.");
				addSipRoundTripData(roundTrip);
			}
			notifySipOptionsTimingDone();
		}	
	}

	@Override
	public void notifySipOptionsTimingDone() {
		mSipOptionsRoundTripStartTimestamp = 0;
	}

	@Override
	public int getMrcpRecognizeNoInputTimeout() {
		// Adds 5000 ms to the round-trip allowance, so with no samples the timeout is 5000 + 3000
		// = 8000 ms, and with an average of 1000 ms it is 7000 ms.
		int ans = 5000 + mrcpRecognizeRequestRoundTripMillisecondsTime();
		return ans;
	}
}
