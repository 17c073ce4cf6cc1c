package com.velbetec.speechtrainer.unit.builders;

/**
 * Object representing an item to download
 */
public abstract class ItemToDownload {	
	/**
	 * Stays null until setDownloadResult is called, and after it when the source file was missing.
	 */
	private String mData = null;
	
	private final String mUrl;
	
	protected ItemToDownload(String url){
		mUrl = url;
	}
	
	/**
	 * Gets the URL of the item to download 
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Saves the result of the download
	 */
	public void setDownloadResult(String result){
		mData = result;
	}
	
	/**
	 * Gets the result of the download
	 */
	public String getDownloadResult(){
		return mData;
	}
	
	/**
	 * Optional additional data that also needs to be downloaded.
	 * Return null if no data is needed.
	 */
	public ItemToDownload[] additionalItemsToDownload() {
		// UnitBuilderAlgorithmBase appends these to the end of its queue after this item is marked
		// downloaded.
		return null;
	}
}
