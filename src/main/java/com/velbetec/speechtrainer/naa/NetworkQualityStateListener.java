package com.velbetec.speechtrainer.naa;

/**
 * 
 * Used as a callback listener to notify every change in the estimated networking quality.
 *
 */
public interface NetworkQualityStateListener {
	/**
	 * Also called once with the last known quality when the listener is set.
	 */
	void onNetworkQualityChanged(NetworkingQuality newNetworkQuality);
}
