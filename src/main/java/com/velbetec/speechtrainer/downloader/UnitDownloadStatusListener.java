/*
 * Callbacks a unit download reports: byte progress ticks, a final failure once retries stop, an
 * end without completion, and a finished unpacked unit.
 */
package com.velbetec.speechtrainer.downloader;

import com.velbetec.speechtrainer.unit.UnitMetadata;

public interface UnitDownloadStatusListener 
{
	void onUnitDownloadProgressTick(UnitMetadata unitMetadata, int itemsDownloaded, int itemsToDownload);
	void onUnitDownloadFailed(UnitMetadata unitMetadata, Exception exception);
	void onUnitDownloadCanceled(UnitMetadata unitMetadata);
	void onUnitDownloaded(UnitMetadata unitMetadata);
}
