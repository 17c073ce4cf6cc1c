package com.velbetec.speechtrainer.unit.builders;

/**
 * Builder loops: while hasMoreToDownload, getNextItem, then setItemDownloaded with that same item;
 * buildObject comes last.
 */
public interface BuilderAlgorithm {
	
	/**
	 * Should the program download more files?
	 */
	boolean hasMoreToDownload();
	
	/**
	 * Notifies the algorithm that a certain item was downloaded successfully and should be updated on the
	 * internal state machine. 
	 */
	void setItemDownloaded(ItemToDownload item);
	
	/**
	 * Returns the next item to download.
	 * @throws Exception if there are no actions left - should not be called if hasMoreToDownload() returns false
	 */
	ItemToDownload getNextItem() throws Exception;
	
	/**
	 * Builds the object after all files have been downloaded
	 */
	Object buildObject() throws Exception;
	
	/**
	 * Retrieves the number of actions (downloads, etc...) left before the state machine reaches the finished state 
	 */
	int getActionsLeft();
}
