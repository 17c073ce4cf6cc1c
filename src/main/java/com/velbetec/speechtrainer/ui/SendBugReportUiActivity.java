/*
 * Shows a dialog that only its two buttons can close. Sending builds an ACTION_SEND intent from
 * three intent extras plus device details from getSysInfo and opens a chooser. Either button then
 * finishes the activity.
 */
package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;

/**
 * Asks the user to send a crash report or debug log, then hands it to an email app with the log
 * file attached.
 */
public class SendBugReportUiActivity extends Activity {
	private static final String TAG = "SP_ST BugReport";

	/**
	 * Three lines of build details are appended to every report body: maker, model and device
	 * name, then release and SDK level, then the build display id.
	 */
	public static String getSysInfo() {
		return "****** Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
				+ "****** Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
				+ "****** Build: " + Build.DISPLAY;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String body = getIntent().getStringExtra("CRASH_REPORT_BODY");
		final String logFile = getIntent().getStringExtra("CRASH_REPORT_TEXT_FILE_Uri_as_String");
		final String reportText = getIntent().getStringExtra("SP_REPORT_TEXT");

		// setCancelable(false) keeps back presses and outside touches from closing the dialog, so
		// the activity finishes only through one of the two buttons.
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.crash_report_dialog_message)
			.setCancelable(false)
			.setPositiveButton(R.string.crash_report_send_button_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// finish runs after startActivity returns, so the chooser stays up while this
					// activity closes.
					sendReport(body, logFile, reportText);
					finish();
				}
			})
			.setNegativeButton(R.string.crash_report_no_button_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}

	private void sendReport(String body, String logFile, String reportText) {
		Intent sendMail = new Intent(Intent.ACTION_SEND);
		sendMail.setType("plain/text");
		sendMail.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.crash_report_emails));
		// An empty or absent report text gives the subject "<app name> crash report"; the text
		// "debug log" gives "<app name> debug log".
		sendMail.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name) + (TextUtils.isEmpty(reportText) ? " crash report" : " " + reportText));
		sendMail.putExtra(Intent.EXTRA_TEXT, body + "\n" + getSysInfo());
		// The log is attached only when its URI string is given; Uri.parse does not check that it
		// points to a file.
		if (logFile != null) {
			sendMail.putExtra(Intent.EXTRA_STREAM, Uri.parse(logFile));
		}
		try {
			startActivity(Intent.createChooser(sendMail, getText(R.string.app_name)));
		} catch (ActivityNotFoundException e) {
			SpLog.e(TAG, "No email application to send the report with", e);
			Toast.makeText(getApplicationContext(), R.string.feedback_failed_to_send_email, Toast.LENGTH_LONG).show();
		}
	}
}
