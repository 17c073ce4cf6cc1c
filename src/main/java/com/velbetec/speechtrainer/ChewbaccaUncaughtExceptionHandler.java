/*
 * Handles a thread's uncaught throwable by building a crash report, offering it to the user
 * through a notification, and then ending the process. uncaughtException unwraps a
 * VelbeTecReportException and deletes every private database if SQLite corruption appears anywhere
 * in the cause chain. It then builds a text body with getStackTrace and writes recent log lines to
 * a temp file with getLogcatFile. The notification it posts opens SendBugReportUiActivity, passing
 * the body, the file URI and the report message as extras. Finally it passes the throwable to the
 * previous handler if one was given, finishes the given activity, and calls System.exit(0).
 */
package com.velbetec.speechtrainer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.ui.SendBugReportUiActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Catches an unhandled exception and initiates all the needed procedures in order to report it.
 * 
 */
public class ChewbaccaUncaughtExceptionHandler implements UncaughtExceptionHandler {

	private static final	String							TAG	= "SP_ST CHEWBACCA";
	private final			Context							mApp;
	/**
	 * May be null. When set, it gets RESULT_OK and is finished after the notification is posted.
	 */
	private final			Activity						mActivity;
	/**
	 * The handler passed in at construction, which may be null. It is called only after the
	 * notification is posted, so the report is already out before it runs.
	 */
	private final					UncaughtExceptionHandler	mOsDefaultHandler;


	public ChewbaccaUncaughtExceptionHandler(Context app, Activity activity, UncaughtExceptionHandler osDefaultHandler ) {
		mApp				= app;
		mActivity			= activity;
		mOsDefaultHandler	= osDefaultHandler;
	}
	
	
	/**
	 * The order matters here: the log file, analytics call and notification all come before the
	 * previous handler and System.exit(0). Anything placed after those two may never run.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String	spReportMessage	= null; //if an SpReport was sent in the exception, its message is added to the report.
		// A VelbeTecReportException is unwrapped. Its message is kept for the report and its
		// cause replaces ex, so everything below describes the cause.
		if (ex instanceof VelbeTecReportException) {
			spReportMessage	= ((VelbeTecReportException)ex).getMessage();
			SpLog.e(TAG, "Got VelbeTec Report exception. Message: " + spReportMessage);
			// From here on, the unwrapped cause is what gets logged, checked for corruption and
			// reported. The wrapper's own stack trace is not included.
			ex = ((VelbeTecReportException)ex).getCause();
		}

		SpLog.e(TAG, "Caught an unhandled exception!!! ");
		SpLog.exception(TAG, ex);
		
		// This is the plain app_name text if the package lookup fails. Otherwise it becomes, for
		// example, "Name v1.2 release 12" for versionName 1.2 and versionCode 12.
		String	appName	= mApp.getText(R.string.app_name).toString();
		try {
			PackageInfo	packageInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
			appName = appName + " v" + packageInfo.versionName + " release " + packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// isCorruptedSql checks the whole cause chain. Any SQLiteDatabaseCorruptException found there deletes
		// every private database of the app, and this happens before the report is built.
		if (isCorruptedSql(ex)) {
			//A corrupted database is detected. Will delete all private databases.
			Log.i(TAG, "A corrupted database was detected!! Deleting all private databases");
			String[]	dbNames	= mApp.databaseList();
			// Each name returned by databaseList is passed to deleteDatabase. This includes
			// databases that are not corrupted.
			for (String element : dbNames) { Log.i(TAG, "Deleting DB: "+element); mApp.deleteDatabase(element); }
		}
		
		// The body holds the GMT time, app name with version, client user agent, exception class,
		// message and a trace that also contains every nested cause.
		String logBodyText =
			"Hi. It seems that we have crashed.... Here are some details:\n"	+
			"****** GMT Time: " + new Date().toGMTString()	+ "\n"	+
			"****** Application name: " + appName			+ "\n"	+
			"****** User agent: " + 
					TrainerApplication.getApplicationDetails().getClientUserAgent() + "\n"	+
			"******************************\n"	+
			"****** Exception type: " + ex.getClass().getName()		+ "\n" +
			"****** Exception message: " + ex.getMessage()			+ "\n" +
			"****** Trace trace:\n" + getStackTrace(ex)				+ "\n" +
			"******************************"
			;

		// Added only when the unwrapped report carried a non-empty message.
		if (!TextUtils.isEmpty(spReportMessage)) {
			logBodyText += "\n****** SP Report message: " + spReportMessage;
		}

		SpLog.e(TAG, "About to send a bug report:\n" + logBodyText);
		
		// This is null if writing the temp file failed, and the matching extra below is then null
		// too.
		Uri logFile = getLogcatFile();
		SpLog.e(TAG, "About to send a bug report log file:\n" + logFile);

		Notification	notification;
		notification = new Notification(R.drawable.notification_icon, mApp.getText(R.string.caught_unhandled_exception_notification_text), System.currentTimeMillis());

		Intent notificationIntent = new Intent(mApp, SendBugReportUiActivity.class);
		// The receiving activity must read these extras with exactly these key strings.
		notificationIntent.putExtra("CRASH_REPORT_BODY", logBodyText);
		notificationIntent.putExtra("CRASH_REPORT_TEXT_FILE_Uri_as_String", logFile == null ? null : logFile.toString());
		notificationIntent.putExtra("SP_REPORT_TEXT", spReportMessage);

		SpAnalytics.onChewbacca(logBodyText, ex);

		// Request code 0 with FLAG_UPDATE_CURRENT means a pending intent that already exists for
		// this activity gets its extras replaced by this report's.
		PendingIntent contentIntent = PendingIntent.getActivity(mApp, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(mApp, mApp.getText(R.string.app_name), mApp.getText(R.string.caught_unhandled_exception_notification_text), contentIntent);

		// ONLY_ALERT_ONCE keeps a re-post under the same id from alerting again. AUTO_CANCEL
		// removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// The fixed id 1 means a newer crash notification replaces an older one that is still
		// shown.
		NotificationManager	notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Send the notification.
        notificationManager.notify(1, notification);

		if(mOsDefaultHandler != null) {
			SpLog.i(TAG, "Sending the exception to OS exception handler...");
			mOsDefaultHandler.uncaughtException(thread, ex);
		}

		if (mActivity != null) {
			mActivity.setResult(Activity.RESULT_OK);
			mActivity.finish();
		}

		System.exit(0);
	}

	/**
	 * True if ex or any of its causes is an SQLiteDatabaseCorruptException; null gives false.
	 */
	private boolean isCorruptedSql(Throwable ex) {
		if (ex == null) {
			return false;
		}
		
		if (ex instanceof SQLiteDatabaseCorruptException) {
			return true;
		}
		
		return isCorruptedSql(ex.getCause());
	}

	/**
	 * Writes SpLog's latest lines into a new temp file and returns its file URI, or null if any
	 * IOException occurs. After two header lines, each log line is written as "LEVEL @
	 * time#TAG#message". The pattern "S" prints milliseconds with no padding, so 5 ms appears as
	 * ".5" and 50 ms as ".50".
	 */
	public static Uri getLogcatFile() {
		SpLog.LogLine[]	logLines		= SpLog.getLatestLogLines();

		Uri				logFileToSend	= null;
		try {
			File		logFile = File.createTempFile("SP_LOG_FILE", ".log");

			// Save the current log
			FileWriter fw = new FileWriter(logFile);
			// The finally block closes the writer even when a write throws. That exception still
			// reaches the outer catch, leaving the URI null.
			try {
			fw.write("Log has " + logLines.length + " lines.\n");
			fw.write("Will use this date/time format: YEAR/MONTH/DAY 24HOUR:MINUTES:SECCONDS.MILLISECONDS:\n");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
			for (SpLog.LogLine line : logLines) {
				fw.write(line.Level.toString());
				fw.write(" @ ");
				Date d = new Date(line.Time);
				fw.write(sdf.format(d));
				fw.write("#");
				fw.write(line.TAG);
				fw.write("#");
				fw.write(line.Message);
				fw.write("\n");
			}

			} finally {
				fw.close();
			}
			// Reached only after every write and the close have succeeded.
			logFileToSend = Uri.fromFile(logFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return logFileToSend;
	}

	/**
	 * Writes each frame of ex on its own tab-indented line. If ex has a cause, it then adds the
	 * cause's class, its message and, by recursion, the cause's own trace. A chain of three
	 * throwables therefore yields two nested cause sections.
	 */
	private String getStackTrace(Throwable ex) {
		StackTraceElement[] stackTrace = ex.getStackTrace();
		StringBuilder sb = new StringBuilder();
		
		for (StackTraceElement element : stackTrace) {
			sb.append('\t');
			sb.append(element.toString());
			sb.append('\n');
		}
		
		if (ex.getCause() == null) {
			return sb.toString();
		} else {			
			Throwable cause = ex.getCause();
			String stackTraceOfCause = getStackTrace(cause);
			sb.append("*** Cause: " + cause.getClass().getName());
			sb.append('\n');
			sb.append("** Message: " + cause.getMessage());
			sb.append('\n');
			sb.append("** Stack track: " + stackTraceOfCause);
			sb.append('\n');
		}
		
		return sb.toString();
	}

}
