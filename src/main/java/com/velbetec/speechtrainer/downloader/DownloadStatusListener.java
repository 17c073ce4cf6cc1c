/*
 * Lets a download thread tell its handler that its run has ended.
 */
package com.velbetec.speechtrainer.downloader;

interface DownloadStatusListener 
{
	/**
	 * Called from the thread's finally block, whether the run ended by completion, stop, failure
	 * or exception.
	 */
	void onDownloaderFinished();
}
