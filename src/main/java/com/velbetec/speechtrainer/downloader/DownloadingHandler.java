/*
 * Schedules download threads with a cap on how many run at once. Every added unit sits in a map
 * from unit to thread until its thread reports an end or the unit is canceled. Units not yet
 * started also sit in a waiting queue, so the running count is the map size minus the queue size.
 * startNextThreadIfNeeded pulls from the head or tail of the queue, depending on downloaderIsFifo,
 * until the cap is reached, and it holds a Wi-Fi lock while anything counts as running. All of
 * this state is guarded by one monitor.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

abstract class DownloadingHandler 
{
	private final int mMaxConcurrentDownloads;
	private final LinkedList<UnitMetadata> mWaitingDownloaderThreadQueue;
	private final HashMap<UnitMetadata, DownloaderThreadBase> mDownloaderThreads;
	private final Object mThreadsMonitor = new Object();
	protected final Context mAppContext;
	private final WifiManager mWifi;
	private WifiManager.WifiLock mWifiLock = null;
	
	protected DownloadingHandler(int maxConcurrentDownloads, Context context)
	{
		mAppContext = context;
		mMaxConcurrentDownloads = maxConcurrentDownloads;
		mWaitingDownloaderThreadQueue = new LinkedList<UnitMetadata>();
		mDownloaderThreads = new HashMap<UnitMetadata, DownloaderThreadBase>();
		mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public void addDownloader(UnitMetadata unitMetadata, Object extendedStatusListener) 
	{
		synchronized(mThreadsMonitor)
		{
			// A unit already in the map, as its equals and hashCode decide, is ignored whether it
			// is waiting or running.
			if(!mDownloaderThreads.containsKey(unitMetadata))
			{
				DownloaderThreadBase thread = createThread(unitMetadata, new DownloadingHandlerStatusListener(unitMetadata), extendedStatusListener);
				mWaitingDownloaderThreadQueue.add(unitMetadata);
				mDownloaderThreads.put(unitMetadata, thread);
				startNextThreadIfNeeded();
			}
			else
			{
				SpLog.d(getTag(), "Already have thread for ID %d. Will not create another.", unitMetadata.Id);
			}
		}
	}
	
	protected abstract DownloaderThreadBase createThread(UnitMetadata md, DownloadStatusListener listener, Object extendedStatusListener);
	protected abstract String getTag();
	
	
	private class DownloadingHandlerStatusListener implements DownloadStatusListener
	{
		private final UnitMetadata mMetadata;

		DownloadingHandlerStatusListener(UnitMetadata md)
		{
			mMetadata = md;
		}
		
		@Override
		public void onDownloaderFinished() 
		{
			synchronized(mThreadsMonitor)
			{
				// After cancelDownload the unit is already gone, so only the scheduling step runs.
				if(mDownloaderThreads.containsKey(mMetadata))
				{
					mDownloaderThreads.remove(mMetadata);
					mWaitingDownloaderThreadQueue.remove(mMetadata);
				}
								
				startNextThreadIfNeeded();
			}
		}
	}
	
	
	private void startNextThreadIfNeeded() 
	{
		synchronized(mThreadsMonitor)
		{
			int currentRunningCount;
			// For example, with a cap of 2, 5 units added and 2 started, the count is 5 - 3 = 2,
			// so nothing more starts. When one ends the count becomes 4 - 3 = 1, and one waiting
			// unit starts.
			currentRunningCount = mDownloaderThreads.size() - mWaitingDownloaderThreadQueue.size();
			
			while(mWaitingDownloaderThreadQueue.size() > 0 && currentRunningCount < mMaxConcurrentDownloads)
			{				
				UnitMetadata md;
				if(downloaderIsFifo())
				{
					md = mWaitingDownloaderThreadQueue.remove(0);
				}
				else
				{
					md = mWaitingDownloaderThreadQueue.remove(mWaitingDownloaderThreadQueue.size() - 1);
				}
				
				if(md == null)
				{
					break;
				}
				
				DownloaderThreadBase thread = mDownloaderThreads.get(md); // Can't be null...
				
				SpLog.i(getTag(), "Starting download of unit " + md.Id);
				thread.start();
				
				currentRunningCount++;
			}
			
			// The lock is created when first needed, and it is released and dropped once the count
			// is zero. Paused threads stay in the map and still count.
			if(currentRunningCount > 0)
			{
				if(mWifiLock == null)
				{
					// The random suffix gives each newly created lock a distinct tag.
					mWifiLock = mWifi.createWifiLock(WifiManager.WIFI_MODE_FULL, getTag() + "_WifiLock_" + new Random().nextInt());
				}
				
				if(!mWifiLock.isHeld())
				{
					mWifiLock.acquire();
				}
			}
			else
			{
				if(mWifiLock != null && mWifiLock.isHeld())
				{
					mWifiLock.release();
				}
				
				mWifiLock = null;
			}
		}
	}

	protected boolean downloaderIsFifo() 
	{
		return true;
	}

	public void cancelDownload(UnitMetadata unitMetadata) 
	{
		synchronized(mThreadsMonitor)
		{
			if(mDownloaderThreads.containsKey(unitMetadata))
			{
				DownloaderThreadBase thread = mDownloaderThreads.get(unitMetadata);
				// stopDownload only sets a flag, so the thread may still be reading. Once removed
				// here, it no longer counts toward the cap.
				thread.stopDownload();
				
				// In any event, we remove it from the list
				// since it's already canceled...
				//
				mWaitingDownloaderThreadQueue.remove(unitMetadata);
				mDownloaderThreads.remove(unitMetadata);
				
				startNextThreadIfNeeded();
			}
		}
	}

	/**
	 * Waiting threads that have not started are paused too, so one started later goes straight
	 * into its wait loop.
	 */
	public void pauseAll() 
	{
		synchronized(mThreadsMonitor)
		{
			for(DownloaderThreadBase thread : mDownloaderThreads.values())
			{
				thread.pauseDownload();
			}
		}
	}

	public void resumeWork() 
	{
		synchronized(mThreadsMonitor)
		{
			for(DownloaderThreadBase thread : mDownloaderThreads.values())
			{
				thread.resumeDownload();
			}
			
			startNextThreadIfNeeded();
		}
	}

	/**
	 * Entries are left in place. A started thread removes its own entry when it reports its end.
	 */
	public void closeAll() 
	{
		synchronized(mThreadsMonitor)
		{
			for(DownloaderThreadBase thread : mDownloaderThreads.values())
			{
				thread.stopDownload();
			}
		}	
	}
}
