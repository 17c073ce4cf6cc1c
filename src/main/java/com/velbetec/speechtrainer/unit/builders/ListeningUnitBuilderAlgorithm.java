/*
 * Builds a listening unit from three files read from the unit's storage folder in queue order:
 * strings, then Listen.xml, then Quiz.xml. As the base class polls each item, it passes the item
 * to onItemDownloaded, which keeps the listening and quiz items. buildObject then turns their text
 * into a dialog and a quiz.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Builder algorithm for listening units
 */
public class ListeningUnitBuilderAlgorithm extends UnitBuilderAlgorithmBase {		

	protected ListeningDownloadItem mListeningData = null;
	protected QuizDownloadItem mQuizData = null;
	
	public ListeningUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}
	
	@Override
	protected Queue<ItemToDownload> getInitialItemsToDownload() {
		LinkedList<ItemToDownload> itemsToDownload = new LinkedList<ItemToDownload>();
		// Add the dialog to the list of urls to sequentially download
		itemsToDownload.add(new StringsDownloadItem());
		itemsToDownload.add(new ListeningDownloadItem());
		itemsToDownload.add(new QuizDownloadItem());
		return itemsToDownload;
	}

	@Override
	public Object buildObject() throws Exception {
		// This relies on onItemDownloaded having stored both items, which happens once the builder
		// has drained the queue.
		ListeningDialog listen = new ListeningDialog(
				mUnitMetadata.getStoragePath(),
				mListeningData.getDownloadResult());
		
		Quiz quiz = new Quiz(mQuizData.getDownloadResult());
		
		return new ListeningUnit(mUnitMetadata, quiz, listen);
	}
	
	@Override
	protected void onItemDownloaded(ItemToDownload item) {
		// The strings item matches neither branch here; Builder forwards its resources to the
		// strings manager instead.
		if (item instanceof ListeningDownloadItem) {
			mListeningData = (ListeningDownloadItem) item;
		} else if (item instanceof QuizDownloadItem) {
			mQuizData = (QuizDownloadItem) item;
		}
	}
}
