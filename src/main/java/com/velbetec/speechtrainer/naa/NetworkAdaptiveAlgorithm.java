package com.velbetec.speechtrainer.naa;

import com.velbetec.speechtrainer.codecs.AudioQuality;

/**
 * 
 * Based on past roundtrips of MRCP requests as well as the current info about the networking, the network adaptive 
 * algorithm is responsible of deciding on the quality of audio, both for recording as well of playing.
 * The algorithm will take in consideration current connection quality (e.g. Mobile vs. WiFi), as well as past data
 * to try to give the quality that will give best user experience.
 *
 */
public interface NetworkAdaptiveAlgorithm {

	/**
	 * Based on the relevant data collected by the algorithm so far, it recommends what should be the AudioQuality
	 * to be used. The Codec managed will create the CodecStrategy based on the returned quality, 
	 * which provides all the specific details regarding the codec's configuration (codec type, Sample-rates, 
	 * packet size etc).
	 * In most cases may return just the same value, its up to the Codec manager to respond accordingly and 
	 * create the right CodecStrategy (InputCodecStrategy, OutputCodecStrategy). 
	 * @return recomended audioQulity
	 */
	AudioQuality getCodecAudioQuality();
	
	/**
	 * 
	 * @return Recommended MRCP Recognize start no-input-timeout, based on the round-trip data collected so far. 
	 */
	int getMrcpRecognizeNoInputTimeout();
	
	/**
	 * 
	 * @return current networking quality served as facts and tracking factors achieved by the algorithm, is some of the factors
	 *  are missing data the value will be Unknown.
	 */
	NetworkingQuality getCurrentNetworkingQuality();

	/**
	 * Used to set a listener that will be triggered every time there will be an update regarding the 
	 * network quality.
	 * The listener will be triggered immediately every time it is set.
	 * @note - You may set only one listener at a given moment.
	 * @param qualityChangedListener
	 */
	void setNetworkQualityStateListener(
			NetworkQualityStateListener qualityChangedListener);
	
	/**
	 * Marks the start of a SIP OPTIONS round trip. The matching end call records the elapsed time
	 * as a sample.
	 */
	void notifySipOptionsStart();
	
	void notifySipOptionsEnd();
	//Time was considered in a wrong way (e.g bad measure point etc)
	void notifySipOptionsTimingDone();
	
	/**
	 * Marks the start of an MRCP recognize round trip. The matching end call records the elapsed
	 * time as a sample.
	 */
	void notifyRecognizeRequestStart();
	
	void notifyRecognizeRequestEnd();
	//Time was considered in a wrong way (e.g bad measure point etc)
	void notifyRecognizeRequestTimingDone();
	
	/** 
	 * 
	 * @return maximum size of audio packet in bytes, based on the current networking quality.
	 */
	int maximumAudioPacketSize();

	/**
	 * Expected MRCP recognize round trip in milliseconds, derived from the round-trip samples
	 * collected so far.
	 */
	int mrcpRecognizeRequestRoundTripMillisecondsTime();
}
