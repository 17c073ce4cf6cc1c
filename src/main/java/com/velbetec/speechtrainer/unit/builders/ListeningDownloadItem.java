package com.velbetec.speechtrainer.unit.builders;

/**
 * An item representing the Listening XML data URL
 */
public class ListeningDownloadItem extends ItemToDownload {
	public ListeningDownloadItem() {
		// File name relative to the unit's storage folder.
		super("Listen.xml");
	}

}
