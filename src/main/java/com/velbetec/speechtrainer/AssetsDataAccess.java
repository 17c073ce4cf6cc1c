/*
 * Copies bundled assets to the app's storage. copyUnitsFromAssetsToCard extracts units.zip into
 * the units folder. checkWelcomeFolder copies each top-level asset whose name starts with
 * welcome_video_ into a welcome folder, unless the file is already there. Each folder that
 * unCompress or copyAssetFileToCard prepares gets an empty .nomedia file. The two entry points
 * print IOExceptions, while unCompress and copyAssetFileToCard throw them to the caller.
 */
package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsDataAccess{

	private static final String TAG = "SP_ST AssetsDataAccess";

	/**
	 * @return whether the units were extracted
	 */
	public static boolean copyUnitsFromAssetsToCard(Context context)
	{
		boolean copied = false;
		try {
			unCompress(context.getAssets().open("units/units.zip"), new File(UnitsProvider.getUnitsStoragePath()));
			copied = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs whether or not extraction succeeded, so the welcome videos are still checked after
		// a failed unzip.
		AssetsDataAccess.checkWelcomeFolder(context);
		return copied;
	}

	public static void checkWelcomeFolder(Context context) {
		try {
			String[] assetsFiles = context.getAssets().list("");
			// The storage path is joined by plain string concatenation, so it must end with a
			// separator for "welcome" to become a subfolder.
			File welcomeFolder = new File(TrainerApplication.getConfig().getStoragePath() + "welcome");
			for (String aPossibleWelcomeVideo : assetsFiles) {
				if (aPossibleWelcomeVideo.startsWith("welcome_video_")) {
					File targetFile = new File(welcomeFolder, aPossibleWelcomeVideo);
					if (!targetFile.exists()) {
						SpLog.i(TAG, "Assets file "+targetFile+" does not exists");
						try {
							AssetsDataAccess.copyAssetFileToCard(context, aPossibleWelcomeVideo, targetFile);
						} catch (IOException e) {
							e.printStackTrace();
							// A partly written video is deleted so that the exists check tries the
							// copy again next time.
							targetFile.delete();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static void unCompress(InputStream input, File targetUnitFolder) throws IOException 
	{
		targetUnitFolder.mkdirs();
		createNoMediaFile(targetUnitFolder);
		ZipInputStream uncompressor = new ZipInputStream(input);
		try {
		ZipEntry entry;
		int count;
		while ((entry = uncompressor.getNextEntry()) != null) {
			if (!entry.isDirectory()) {
				String entryName = entry.getName();
				SpLog.d(TAG, "Unzipping "+entryName);

				// Entry names are appended as given, so an entry such as a/b.txt lands in a
				// subfolder, which the next line creates.
				File newFile = new File(targetUnitFolder.getAbsolutePath()+"/"+entry.getName()); 
				newFile.getParentFile().mkdirs();
				final int BUFFER = 2048;
				FileOutputStream fos = new FileOutputStream(newFile, false);
				BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
				try {
				byte data[] = new byte[BUFFER];
				// A read on the ZipInputStream returns -1 at the end of the current entry, not the
				// whole archive, so this loop writes exactly one file.
				while ((count = uncompressor.read(data, 0, BUFFER)) != -1) { 
					dest.write(data, 0, count);
				}
				dest.flush();
				} finally {
				dest.close(); 
				}
			} else {
				File newDirectory = new File(targetUnitFolder, entry.getName());
				SpLog.d(TAG, "Creating new directory: " +newDirectory);
				newDirectory.mkdirs();
				createNoMediaFile(newDirectory);
			}
			uncompressor.closeEntry();
		}
		} finally {
			uncompressor.close();
		}
	}

	private static void createNoMediaFile(File folder) {
		File noMediaFile = new File(folder, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void copyAssetFileToCard(Context context, String assetsFilename, File targetFile)  throws IOException 
	{
		targetFile.getParentFile().mkdirs();
		createNoMediaFile(targetFile.getParentFile());
		InputStream input = context.getAssets().open(assetsFilename);
		try {
			OutputStream output = new FileOutputStream(targetFile);
			try {
				byte[] buffer = new byte[1024];
				int read = -1;
				// InputStream.read returns 0 only for a zero-length buffer, so with this 1024-byte
				// buffer the loop ends at end of stream.
				while ((read = input.read(buffer)) > 0) {
					output.write(buffer, 0, read);
				}
				output.flush();
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
		SpLog.d(TAG, "Done copying assets file "+targetFile);
	}
}
