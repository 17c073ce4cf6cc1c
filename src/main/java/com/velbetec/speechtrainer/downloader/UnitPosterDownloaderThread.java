/*
 * Downloads one unit's poster image straight into the file path given in its metadata, with no
 * further processing. It tries at most three times and reports success or final failure to the
 * poster listener. Progress is only logged.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;

public class UnitPosterDownloaderThread extends DownloaderThreadBase 
{
	private final UnitPosterDownloadStatusListener mDownloadStatusListener;
	private final UnitMetadata mUnitMetadata;
	/**
	 * Decremented on each failure. Starting at 3 gives two retries, and the third failure reports
	 * and stops.
	 */
	private int mFailuresLeft = 3;

	public UnitPosterDownloaderThread(Context appContext, UnitMetadata md, DownloadStatusListener listener, UnitPosterDownloadStatusListener extendedListener)
	{
		super(listener, appContext);
		mDownloadStatusListener = extendedListener;
		mUnitMetadata = md;
	}

	@Override
	protected String getTag() 
	{
		return TAG;
	}
	
	private static final String TAG = "SP_ST UIDL"; // Unit Image Download Thread
	
	@Override
	protected File getTargetFile() throws Exception 
	{
		File target = new File(mUnitMetadata.PosterImage);
		// Creates any missing parent folders so the output stream can open the file.
		target.getParentFile().mkdirs();
		return target;
	}

	@Override
	protected boolean onDownloadFailed(Exception ex, File targetFile) 
	{
		mFailuresLeft--;
		boolean retry = mFailuresLeft > 0;
		
		if(!retry)
		{
			mDownloadStatusListener.onPosterDownloadedFailed(mUnitMetadata, ex);
		}
		
		return retry;
	}

	@Override
	protected boolean onDownloadCompeleted(File targetFile) throws Exception 
	{
		mDownloadStatusListener.onPosterDownloaded(mUnitMetadata);
		// False ends the thread after one successful download.
		return false;
	}

	@Override
	protected void onProgress(int sizeWritten, int totalSize) 
	{
		SpLog.d(getTag(), "Downloading %s from %s: Downloaded %d bytes.", mUnitMetadata.PosterImage, mUnitMetadata.PosterImageUrl, sizeWritten);
	}

	@Override
	protected String getUrl() throws Exception 
	{
		return mUnitMetadata.PosterImageUrl;
	}
}
