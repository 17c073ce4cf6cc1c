/*
 * Runs poster image downloads up to four at a time on UnitPosterDownloaderThread instances,
 * starting the most recently added waiting poster first.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.speechtrainer.unit.UnitMetadata;

public class UnitsPosterDownloadingHandler extends DownloadingHandler 
{
	protected UnitsPosterDownloadingHandler(Context context)
	{
		super(4, context);
	}
	
	@Override
	protected DownloaderThreadBase createThread(UnitMetadata md, DownloadStatusListener listener, Object extendedStatusListener) 
	{
		return new UnitPosterDownloaderThread(mAppContext, md, listener, (UnitPosterDownloadStatusListener) extendedStatusListener);
	}

	@Override
	protected String getTag() 
	{
		return "SP_ST UPDL";
	}
	
	/**
	 * False makes the handler take waiting posters from the tail of its queue. With A, B and C
	 * waiting, C starts first.
	 */
	@Override
	protected boolean downloaderIsFifo()
	{
		return false;
	}
}
