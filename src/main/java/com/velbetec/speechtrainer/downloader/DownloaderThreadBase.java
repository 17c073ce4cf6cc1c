/*
 * Base for a worker thread that fetches one URL over HTTP into a local file and then lets its
 * subclass process the file. The subclass supplies the URL, the target file, the tag, and the
 * completion, failure and progress hooks. run loops until the run flag is cleared, downloading
 * again after a pause or an accepted retry. Pause, resume and stop flip volatile flags and wake a
 * waiting thread through a shared monitor, and the transfer loop checks the flags between 4 KB
 * reads. However run ends, the keep-alive key is handed back and the status listener is told.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.VelbeTecReportException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

abstract class DownloaderThreadBase extends Thread
{
	private final DownloadStatusListener mDownloadStatusListener;
	/**
	 * Cleared by stopDownload, by a failure the subclass will not retry, or by a completion hook
	 * returning false. Once it is false the thread ends.
	 */
	private volatile boolean mRun = true;
	/**
	 * Cleared while paused. The outer loop then waits, and the transfer loop stops reading.
	 */
	private volatile boolean mDownload = true;
	/**
	 * Set only after onDownloadCompeleted returns without throwing, and passed to onThreadEnded.
	 */
	private boolean mCompleted = false;
	private final Object mWaiter = new Object();
	private final Context mAppContext;
	
	/**
	 * Set by getRemoteWebServerInput and read right after it for the content length, so it belongs
	 * to the current attempt.
	 */
	private HttpEntity mHttpEntitty = null;

	protected DownloaderThreadBase(DownloadStatusListener listener, Context appContext)
	{
		mDownloadStatusListener = listener;
		mAppContext = appContext; 
	}
	
	protected abstract String getUrl() throws Exception;
	protected abstract boolean onDownloadCompeleted(File targetFile) throws Exception;
	protected abstract boolean onDownloadFailed(Exception ex, File targetFile);
	protected abstract void onProgress(int sizeWritten, int totalSize);
	protected abstract File getTargetFile()throws Exception;
	protected abstract String getTag();
	
	@Override
	public void run() 
	{
		Object keepAliveKey = null;
		
		try
		{
			keepAliveKey = OriginOfLifeService.keepMeAlive(mAppContext);
			
			// Usually do nothing here...
			//
			super.run();
			
			while(mRun)
			{
				while(!mDownload && mRun){
					synchronized (mWaiter) 
					{
						try {
							// The 15 second timeout makes the loop recheck the flags even if no
							// notify arrives.
							mWaiter.wait(15000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(mRun)
				{
					File targetFile = null;
					InputStream input = null;
					FileOutputStream output = null;
					
					try
					{
						String url = getUrl();
						targetFile = getTargetFile();
							
						input = getRemoteWebServerInput(url);
						
						SpLog.d(getTag(), "Got input stream for remote object at " + url);
						
						output = new FileOutputStream(targetFile);
						
						int sizeWritten = 0;
						byte buffer[] = new byte[4096];
						
						int read;
						// HttpEntity reports a negative length when the server sends none, so
						// totalSize can be -1 in progress calls.
						int totalSize = (int) mHttpEntitty.getContentLength();
						
						// Starting at 0 makes the first chunk trigger a tick at once. After that,
						// ticks come at most about once a second.
						long previousTickTime = 0;
						
						onProgress(sizeWritten, totalSize); // Update progress bar with 0.
						
						while(mRun && mDownload)
						{
							read = input.read(buffer);
							// read returns -1 at the end of the stream, and a 0 is also treated as
							// the end.
							if(read <= 0)
							{
								break;
							}
							else
							{
								sizeWritten += read;
								output.write(buffer, 0, read);
								
								if(System.currentTimeMillis() - previousTickTime > 1000)
								{
									SpLog.d(getTag(), "** sizeWritten: " + sizeWritten  + " totalSize: " + totalSize);
									onProgress(sizeWritten, totalSize);
									previousTickTime = System.currentTimeMillis();
								}
							}
						}

						SpLog.d(getTag(), "Got out of the downloading loop.");						
						
						// Close the input stream on a separate thread.
						final InputStream inputToClose = input;
						// Nulling input keeps the catch blocks from closing the stream a second
						// time if a later step throws. The worker then does not wait for close to
						// return.
						input = null;
						new Thread()
						{
							@Override
							public void run()
							{
								try 
								{
									inputToClose.close();
								} catch (Exception e) 
								{
									
								}
							}
						}.start();
						
						output.close();	
						// There are three outcomes. If downloading is still on and running is
						// still set, the file is complete. If running was cleared, the download
						// was canceled. If downloading was cleared, it was paused, and the outer
						// loop will wait and then fetch the whole file again into a truncated
						// target.
						if(mDownload)
						{
							if(mRun)
							{
								SpLog.d(getTag(), "Download of '" + url + "' completed. Stored at: " + targetFile);
								// A hook returning false ends the loop. Returning true would
								// download the same URL again.
								mRun = mRun && onDownloadCompeleted(targetFile);
								mCompleted = true;
							}
							else
							{
								SpLog.d(getTag(), "Download of '" + url + "' has been canceled.");
							}
						}
						else
						{
							SpLog.d(getTag(), "Downloader paused!");
						}
					}
					catch(VelbeTecReportException e)
					{
						// This exception type is rethrown without calling onDownloadFailed. It
						// leaves run, but the finally block still releases the keep-alive key and
						// reports the end.
						closeQuietly(output);
						closeQuietly(input);
						throw e;
					}
					catch (Exception ex) 
					{
						closeQuietly(output);
						closeQuietly(input);
						SpLog.d(getTag(), "Downloader failed: " + ex.getMessage());
						ex.printStackTrace();
						// True means retry after a 15 second sleep, starting again from getUrl.
						// False ends the thread.
						if(onDownloadFailed(ex, targetFile))
						{
							SpLog.d(getTag(), "Download thread decided to retry download...");
							
							try {
								Thread.sleep(15000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else
						{
							SpLog.i(getTag(), "Download thread decided to stop download due to failure.");
							mRun = false;
						}
					}
				}
			}
		}
		finally
		{
			OriginOfLifeService.noNeedToKeepMeAlive(mAppContext, keepAliveKey);
			onThreadEnded(mCompleted);
		}
	}

	private static void closeQuietly(Closeable c)
	{
		if(c != null)
		{
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Called once from run's finally block. Subclasses that override it must call super so the
	 * handler can free the slot.
	 */
	protected void onThreadEnded(boolean success)
	{
		mDownloadStatusListener.onDownloaderFinished();
	}

	/**
	 * Any status other than 200 becomes an IOException, which run treats like any other failure
	 * and passes to onDownloadFailed.
	 */
	private InputStream getRemoteWebServerInput(String url) throws IOException
	{
		SpLog.d(getTag(), "Connecting to '" + url + "' for downloading...");
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = httpClient.execute(httpGet);
		
		SpLog.v(getTag(), "Got HTTP response: " + response.getStatusLine().toString());
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("HTTP " + response.getStatusLine().toString());
		
		mHttpEntitty = response.getEntity();
		
		
		return mHttpEntitty.getContent();
	}
	
	/**
	 * Takes effect between reads, so the current read finishes first.
	 */
	public void pauseDownload()
	{
		mDownload = false;
		synchronized(mWaiter)
		{
			mWaiter.notifyAll();
		}
	}
	
	public void resumeDownload()
	{
		mDownload = true;
		synchronized(mWaiter)
		{
			mWaiter.notifyAll();
		}
	}
	
	/**
	 * Also wakes a paused thread so it can leave. A thread that is mid-read finishes the read
	 * before it notices.
	 */
	public void stopDownload()
	{
		mRun = false;
		synchronized(mWaiter)
		{
			mWaiter.notifyAll();
		}
	}
	
}
