/*
 * Runs unit archive downloads at most two at a time, in the order they were added, each on a
 * UnitDownloaderThread.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.speechtrainer.unit.UnitMetadata;

class UnitsDownloadingHandler extends DownloadingHandler 
{
	UnitsDownloadingHandler(Context context)
	{
		super(2, context);
	}
	
	@Override
	protected String getTag()
	{
		return "SP_ST UDL";
	}

	@Override
	protected DownloaderThreadBase createThread(UnitMetadata md, DownloadStatusListener listener, Object extendedStatusListener) 
	{
		// The extended listener must be a UnitDownloadStatusListener, and the one Downloader
		// passes implements it.
		return new UnitDownloaderThread(mAppContext, md, listener, (UnitDownloadStatusListener) extendedStatusListener);
	}

}
