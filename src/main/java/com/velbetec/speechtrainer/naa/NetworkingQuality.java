package com.velbetec.speechtrainer.naa;

/**
 * 
 * NetworkingQuality will give an estimation on the quality of networking at any given point of time. 
 * It is used mostly to calculate (with other data) what would be the audio input/output quality to be used. 
 * In case there are not enough data to decide on the quality, Unknown state will be returned.
 */
public enum NetworkingQuality {
	/**
	 * Ordered from best to worst. Unknown means there is no usable round-trip data yet.
	 */
	Good,Fair,Low,Bad,Unknown
}
