/*
 * Feeds unit and poster download requests to two handlers, one for unit archives and one for
 * posters, and fans every status event out to registered listeners. Each queued item gets its own
 * notification handler. Its callbacks run on the download thread and loop over a copy of the
 * listener list, taken under that list's lock, so listeners may register or unregister from inside
 * a callback. Pause, resume and close act on both handlers together.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;
import java.util.LinkedList;

public class Downloader 
{
	private static final String TAG = "SP_ST DL";

	private final DownloadingHandler mUnitsPosterDownloader;
	private final DownloadingHandler mUnitsDownloader;
	
	/**
	 * Both listener lists are guarded by locking on the list object itself, not on this
	 * Downloader.
	 */
	private final LinkedList<UnitDownloadStatusListener> mUnitDownloadStatusListeners = new LinkedList<UnitDownloadStatusListener>();
	private final LinkedList<UnitPosterDownloadStatusListener> mUnitPosterDownloadStatusListeners = new LinkedList<UnitPosterDownloadStatusListener>();
	
	
	public Downloader(Context appContext)
	{
		mUnitsDownloader = new UnitsDownloadingHandler(appContext);
		mUnitsPosterDownloader = new UnitsPosterDownloadingHandler(appContext);
	}
	
	/**
	 * Queues a unit archive. A unit the handler already holds is ignored, so repeated calls do not
	 * start a second download.
	 */
	public synchronized void addUnitForDownload(UnitMetadata unitMetadata)
	{
		mUnitsDownloader.addDownloader(unitMetadata, new DownloaderNotificationsHandler());
	}
	
	/**
	 * Stops the unit's thread and drops it from the handler so the next waiting unit can start. It
	 * does nothing if the unit is unknown.
	 */
	public synchronized void cancelUnitDownload(UnitMetadata unitMetadata)
	{
		mUnitsDownloader.cancelDownload(unitMetadata);
	}
	
	/**
	 * Every thread in both handlers, started or waiting, is told to pause. A running one abandons
	 * its current transfer and fetches the file again from the first byte when resumed.
	 */
	public synchronized void pauseDownloads()
	{
		mUnitsDownloader.pauseAll();
		mUnitsPosterDownloader.pauseAll();
	}
	
	public synchronized void resumeDownloads()
	{
		mUnitsDownloader.resumeWork();
		mUnitsPosterDownloader.resumeWork();
	}
	
	
	/**
	 * Receives reports from the worker threads. The same instance serves as a unit listener or a
	 * poster listener, depending on which handler receives it.
	 */
	private class DownloaderNotificationsHandler implements UnitDownloadStatusListener, UnitPosterDownloadStatusListener
	{

		@Override
		public void onUnitDownloadProgressTick(UnitMetadata unitMetadata, int itemsDownloaded, int itemsToDownload) 
		{
			for(UnitDownloadStatusListener curListener : snapshot(mUnitDownloadStatusListeners))
			{
				curListener.onUnitDownloadProgressTick(unitMetadata, itemsDownloaded, unitMetadata.UnitSize);
			}
		}
		
		@Override
		public void onUnitDownloadFailed(UnitMetadata unitMetadata, Exception exception) 
		{
			// Failure goes to analytics once, before listeners hear of it. This callback only
			// fires after the thread gives up retrying.
			SpAnalytics.onUnitDownloadError(unitMetadata.Id, exception);
			
			for(UnitDownloadStatusListener curListener : snapshot(mUnitDownloadStatusListeners))
			{
				curListener.onUnitDownloadFailed(unitMetadata, exception);
			}
		}

		@Override
		public void onUnitDownloaded(UnitMetadata unitMetadata) 
		{
			for(UnitDownloadStatusListener curListener : snapshot(mUnitDownloadStatusListeners))
			{
				curListener.onUnitDownloaded(unitMetadata);
			}
		}
		
		@Override
		public void onPosterDownloaded(UnitMetadata unitMetadata) 
		{
			for(UnitPosterDownloadStatusListener curListener : snapshot(mUnitPosterDownloadStatusListeners))
			{
				curListener.onPosterDownloaded(unitMetadata);
			}
		}

		@Override
		public void onPosterDownloadedFailed(UnitMetadata unitMetadata, Exception exception) 
		{
			for(UnitPosterDownloadStatusListener curListener : snapshot(mUnitPosterDownloadStatusListeners))
			{
				curListener.onPosterDownloadedFailed(unitMetadata, exception);
			}
		}

		@Override
		public void onUnitDownloadCanceled(UnitMetadata unitMetadata) 
		{
			for(UnitDownloadStatusListener curListener : snapshot(mUnitDownloadStatusListeners))
			{
				curListener.onUnitDownloadCanceled(unitMetadata);
			}
		}
	}
	
	/**
	 * Deletes depth first, children before the directory itself, and returns only the top-level
	 * delete result. A directory with a child that could not be deleted therefore yields false.
	 */
	public static boolean deleteFile(String sFilePath)
	{
		SpLog.d(TAG, "Deleting " + sFilePath);
		
		File oFile = new File(sFilePath);
		
		if (oFile.isDirectory())
			for (File oFileCur : oFile.listFiles()) deleteFile(oFileCur.getAbsolutePath());
		
		return oFile.delete();
	}
	
	/**
	 * Copying under the list's lock lets callers iterate without holding it while other threads
	 * add or remove listeners.
	 */
	private static <T> LinkedList<T> snapshot(LinkedList<T> list)
	{
		synchronized (list)
		{
			return new LinkedList<T>(list);
		}
	}
	
	/**
	 * Adding an already registered listener does nothing, so each listener is notified once per
	 * event.
	 */
	public void addUnitDownloadStatusListener(UnitDownloadStatusListener listner)
	{
		synchronized (mUnitDownloadStatusListeners)
		{
			if (!mUnitDownloadStatusListeners.contains(listner))
				mUnitDownloadStatusListeners.add(listner);
		}
	}
	
	public void removeUnitDownloadStatusListener(UnitDownloadStatusListener listner)
	{
		synchronized (mUnitDownloadStatusListeners)
		{
			if (mUnitDownloadStatusListeners.contains(listner))
				mUnitDownloadStatusListeners.remove(listner);
		}
	}
	
	public void addUnitPosterDownloadStatusListener(UnitPosterDownloadStatusListener listner)
	{
		synchronized (mUnitPosterDownloadStatusListeners)
		{
			if (!mUnitPosterDownloadStatusListeners.contains(listner))
				mUnitPosterDownloadStatusListeners.add(listner);
		}
	}
	
	public void removeUnitPosterDownloadStatusListener(UnitPosterDownloadStatusListener listner)
	{
		synchronized (mUnitPosterDownloadStatusListeners)
		{
			if (mUnitPosterDownloadStatusListeners.contains(listner))
				mUnitPosterDownloadStatusListeners.remove(listner);
		}
	}
	
	/**
	 * Signals every thread to stop but does not wait for them. Each thread ends on its own and
	 * reports through its handler.
	 */
	public void close()
	{
		mUnitsDownloader.closeAll();
		mUnitsPosterDownloader.closeAll();
	}

	/**
	 * Queues a poster. The poster handler starts the most recently added waiting request first.
	 */
	public void addUnitPosterForDownload(UnitMetadata unitMd) 
	{
		mUnitsPosterDownloader.addDownloader(unitMd, new DownloaderNotificationsHandler());
	}

	public void cancelUnitPosterDownload(UnitMetadata unitMetadata) 
	{
		mUnitsPosterDownloader.cancelDownload(unitMetadata);
	}
}
