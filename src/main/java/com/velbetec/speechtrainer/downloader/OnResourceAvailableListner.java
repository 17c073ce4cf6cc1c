package com.velbetec.speechtrainer.downloader;

public interface OnResourceAvailableListner 
{
	/**
	 * Being called when resource is available.
	 */
	public void onStringResourceAvailable(long unitId, int resourceId,String resourceValue);
}
