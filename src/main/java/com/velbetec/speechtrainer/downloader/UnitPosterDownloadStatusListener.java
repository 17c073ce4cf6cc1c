package com.velbetec.speechtrainer.downloader;

import com.velbetec.speechtrainer.unit.UnitMetadata;

/**
 * Callbacks for a poster image: saved to its file, or failed after its last try.
 */
public interface UnitPosterDownloadStatusListener 
{
	void onPosterDownloaded(UnitMetadata unitMetadata);
	void onPosterDownloadedFailed(UnitMetadata unitMetadata, Exception exception);
}
