/*
 * Downloads one unit's zip archive to the storage path, unpacks it into that unit's folder under
 * units, then deletes the archive. Failures carrying certain license or missing-unit error codes
 * end the thread at once, and any other failure is retried until the tenth. Progress, final
 * failure, success and an end without completion are forwarded to the extended listener.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;
import java.io.FileInputStream;

class UnitDownloaderThread extends DownloaderThreadBase
{
	private static final String TAG = "SP_ST UDL-THRD";
	private final UnitMetadata mUnitMetadata;
	private final UnitDownloadStatusListener mUnitStatusListener;
	private int mDownloadFailures = 0;

	public UnitDownloaderThread(Context appContext, UnitMetadata unitMetadata, DownloadStatusListener listener, UnitDownloadStatusListener extendedListener) 
	{
		super(listener, appContext);
		this.mUnitMetadata = unitMetadata;
		this.mUnitStatusListener = extendedListener;
	}

	UnitMetadata getUnitMetadata()
	{
		return mUnitMetadata;
	}

	@Override
	protected String getTag() 
	{
		return TAG;
	}

	@Override
	protected File getTargetFile() 
	{
		// The archive is named by unit id, for example SP_UNIT_42.zip. Parent folders are created
		// first so the output stream can open the file.
		File target = new File(TrainerApplication.getConfig().getStoragePath(), "SP_UNIT_" + mUnitMetadata.Id + ".zip");
		target.getParentFile().mkdirs();
		return target;
	}

	@Override
	protected String getUrl() throws Exception 
	{
		String url = TrainerApplication.getLmsConnector().getUnitZipUrl(mUnitMetadata.Id);
		SpLog.d(TAG, "Got '" + url + "' as unit source url.");
		return url;
	}

	@Override
	protected boolean onDownloadCompeleted(File targetFile) throws Exception 
	{
		// The path is joined by plain string concatenation, so it relies on the storage path
		// string ending with a separator.
		File targetUnitFolder = new File(TrainerApplication.getConfig().getStoragePath() + "units/" + mUnitMetadata.Id + "/");
		SpLog.d(TAG, "Uncompressing of unit " + mUnitMetadata.Id + " started.");
		try {
			AssetsDataAccess.unCompress(new FileInputStream(targetFile), targetUnitFolder);
			mUnitStatusListener.onUnitDownloaded(mUnitMetadata);
		} 
		finally 
		{
			// The archive is deleted whether or not unpacking succeeds. An unpacking exception
			// goes to run's failure path, which may download the unit again.
			targetFile.delete();
		}
		return false; // No need to restart this downloader.
	}

	@Override
	protected boolean onDownloadFailed(Exception ex, File targetFile) 
	{
		// Every failure is counted, including those with codes that are not retried. With the
		// limit of 10, failures 1 to 9 retry and the 10th stops.
		mDownloadFailures++;
		
		boolean retry;
		
		if(ex instanceof FailedLmsServiceCallException)
		{
			FailedLmsServiceCallException fex = (FailedLmsServiceCallException) ex;
			
			switch(fex.getLmsErrorCode())
			{
				case LmsErrorCodes.ERROR_License_Expired:
				case LmsErrorCodes.ERROR_License_is_stale:
				case LmsErrorCodes.ERROR_Unit_does_not_exist:
				case LmsErrorCodes.ERROR_user_device_does_not_have_a_version_for_this_unit:
				case LmsErrorCodes.ERROR_user_license_does_not_include_this_unit:
					// We shouldn't retry... bad request or no licence for it... we will fail forever!!!
					retry = false;
					break;
					
				default:
					retry = mDownloadFailures < 10;
					break;
			}
		}
		else
		{
			if(mDownloadFailures < 10)
			{
				// If less then 10 failures - we will retry...
				retry = true;
			}
			else
			{
				retry = false;
			}
		}
		
		// Failure is reported only when giving up, so listeners do not hear about attempts that
		// are retried.
		if(!retry)
		{
			mUnitStatusListener.onUnitDownloadFailed(mUnitMetadata, ex);
		}
		
		return retry;
	}

	@Override
	protected void onProgress(int sizeWritten, int totalSize) 
	{
		mUnitStatusListener.onUnitDownloadProgressTick(mUnitMetadata, sizeWritten, totalSize);
	}
	
	@Override
	protected void onThreadEnded(boolean success) 
	{
		super.onThreadEnded(success);
		
		// success is false for any end without a completed unpack. That includes stop requests and
		// ends after a failure has already been reported above.
		if(!success)
		{
			mUnitStatusListener.onUnitDownloadCanceled(mUnitMetadata);
		}
	}
}
