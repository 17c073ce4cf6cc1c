/*
 * Builds a speaking unit from strings, Listen.xml and InteractiveDialog.xml, read in that order.
 * As the base class polls each item, onItemDownloaded keeps the listening and interactive-dialog
 * items. buildObject then turns their text into the two dialogs.
 */
package com.velbetec.speechtrainer.unit.builders;

import android.text.TextUtils;

import com.velbetec.speechtrainer.unit.InteractiveDialog;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Builder algorithm for speaking units
 */
public class SpeakingUnitBuilderAlgorithm extends UnitBuilderAlgorithmBase {
	private ListeningDownloadItem mListeningData = null;
	private SpeakingDownloadItem mSpeakingData = null;
	
	public SpeakingUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}
	
	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		Queue<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();
		itemsToDownload.add(new StringsDownloadItem());
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new SpeakingDownloadItem());
		return itemsToDownload;
	}
	
	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		if (item instanceof ListeningDownloadItem){
			mListeningData = (ListeningDownloadItem) item;
		} else if (item instanceof SpeakingDownloadItem) {
			mSpeakingData = (SpeakingDownloadItem) item;
		}
	}
	@Override
	public Object buildObject() throws Exception {
		// The listening dialog is optional. When Listen.xml is absent, readTextFromStorage returns
		// null, the item holds null, and the unit gets a null dialog; an empty file is treated the
		// same.
		ListeningDialog dialog = (mListeningData == null || TextUtils.isEmpty(mListeningData.getDownloadResult())) ? null : new ListeningDialog(
				mUnitMetadata.getStoragePath(),
				mListeningData.getDownloadResult());
		// The interactive-dialog text gets no such check and is passed on as read.
		InteractiveDialog branchedDialog = new InteractiveDialog(
				mSpeakingData.getDownloadResult(), 
								mUnitMetadata.getStoragePath());
		return new SpeakingUnit(mUnitMetadata,
								dialog, 
								branchedDialog);
	}
}
