package com.velbetec.speechtrainer.unit.builders;

/**
 * An item representing the Interactive dialog XML data URL
 */
public class SpeakingDownloadItem extends ItemToDownload {
	public SpeakingDownloadItem(){
		// File name relative to the unit's storage folder.
		super("InteractiveDialog.xml");
	}

}
