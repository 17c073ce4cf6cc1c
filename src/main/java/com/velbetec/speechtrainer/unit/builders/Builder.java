package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Drives a BuilderAlgorithm: reads each queued item from the unit's storage folder until none are
 * left, then builds the unit.
 */
public class Builder {
	
	private static final String TAG = "SP_ST UnitBuilder";
	
	/**
	 * Builds the unit whose metadata is given.<br>
	 * First, it gets the specific algorithm needed to build the unit by means of the algorithm factory.<br>
	 * Then, it uses this algorithm to download any additional data and build the concrete unit object itself.
	 * @throws Exception if any error was encountered during the building process.
	 */
	public static Unit builderObject(UnitMetadata unitMetadata) throws Exception {
		BuilderAlgorithm algorithm = AlgorithmsFactory.getAlgorithm(unitMetadata);
		while (algorithm.hasMoreToDownload()) {
			ItemToDownload item = algorithm.getNextItem();
			
			String urlToDownload = item.getUrl();
			// An item with a null URL is still marked downloaded, with no result stored.
			if (urlToDownload != null) {
				SpLog.d(TAG, "About to read item data from: " + urlToDownload);

				// Reads from local storage. A missing file gives a null result, not an exception.
				item.setDownloadResult(readTextFromStorage(unitMetadata.getStoragePath(), urlToDownload));
			}
			
			// Must follow setDownloadResult, since the algorithm keeps this item reference and may
			// queue its additional items here.
			algorithm.setItemDownloaded(item);
			// Strings are reported as soon as they are read, before later items, so anyone waiting
			// on them doesn't wait for the whole unit.
			if (item instanceof StringsDownloadItem) {
				// We have downloaded strings. Notify anyone waiting for their availability
				reportResourceDownloaded(unitMetadata, (ResourceItemToDownload)item);
			}
		}
		
		return (Unit) algorithm.buildObject();
	}
	
	/**
	 * Returns the file's text decoded by UnicodeReader as UTF-8, or null when the file does not
	 * exist.
	 */
	public static String readTextFromStorage(String folder, String fileName)
			throws IOException {
		File sourceFile = new File(folder, fileName);
		if (sourceFile.exists()) {
			FileInputStream in = new FileInputStream(sourceFile);
			StringBuilder builder = new StringBuilder();
			try {
				UnicodeReader reader = new UnicodeReader(in, "UTF-8");
				char[] buff = new char[1024];
				// Stops once read returns zero or -1.
				for (int read; (read = reader.read(buff)) > 0;) {
						builder.append(buff, 0, read);
				}
				reader.close();
			} finally {
				in.close();
			}
			return builder.toString();
		}
		return null;
	}
	
	/**
	 * Notifies that the resources of the given unit have become available
	 */
	private static void reportResourceDownloaded(UnitMetadata md, ResourceItemToDownload item) {
		List<ResourceItemToDownload.Resource> values = item.getResourcesValues();
		if (item instanceof StringsDownloadItem) {
			for (ResourceItemToDownload.Resource v: values) {
				StringsManager.getInstance().onStringResourceAvailable(md.Id, v.Id, v.Value);
			}
		} 
	}
}
