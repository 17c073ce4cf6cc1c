package com.velbetec.speechtrainer.unit.builders;

/**
 * An item that represents a single downloadable text resource
 */
public class TextFileDownloadItem extends ItemToDownload {
	/**
	 * Caller-supplied label stored alongside the URL.
	 */
	public final String Tag;
	
	public TextFileDownloadItem(String url, String tag) {
		super(url);
		
		Tag = tag;
	}
}
