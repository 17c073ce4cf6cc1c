/*
 * Tests the crash path and the keep-alive service. The crash helper builds a
 * ChewbaccaUncaughtExceptionHandler whose next handler throws ProcessEnded, feeds it an exception,
 * then reads notification 1 to get the intent that opens SendBugReportUiActivity. The report tests
 * check that intent's extras, the log file and the databases left on disk. One test then drives
 * the report screen to the mail chooser through MainMenuTest.chosen. Each test calls AppHost.lms()
 * first, before it touches the application.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Looper;

import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.VelbeTecReportException;
import com.velbetec.speechtrainer.ui.SendBugReportUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The crash report (ChewbaccaUncaughtExceptionHandler, SendBugReportUiActivity) and the keep-alive service. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/** Stands for the process ending, where the platform's handler would end it. */
	private static class ProcessEnded extends Error {
	}

	/**
	 * Lets the app's handler, made as the Application makes it, catch the crash; the platform's
	 * handler after it ends the run there. Answers the report screen's intent from the notification.
	 */
	private static Intent crash(Throwable ex) {
		Application app = RuntimeEnvironment.getApplication();
		// The Application must have installed its handler as the default, although the helper then
		// builds its own instance to feed the crash.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ChewbaccaUncaughtExceptionHandler);
		// Throwing here is the only way out of uncaughtException that the helper accepts: a
		// handler that returns without calling on reaches fail, whose AssertionError is not caught
		// below.
		Thread.UncaughtExceptionHandler platform = (thread, e) -> {
			throw new ProcessEnded();
		};
		try {
			// Built from the base context, with the lambda above as the handler it hands on to.
			new ChewbaccaUncaughtExceptionHandler(app.getBaseContext(), null, platform).uncaughtException(Thread.currentThread(), ex);
			fail("The process goes on");
		} catch (ProcessEnded expected) {
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The report is read from notification id 1, so a second crash in the same test replaces
		// the first one's notification rather than adding one.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals(app.getText(R.string.caught_unhandled_exception_notification_text), shadowOf(notification).getContentText());
		// getSavedIntent unwraps the PendingIntent to the Intent it was made from.
		Intent report = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SendBugReportUiActivity.class.getName(), report.getComponent().getClassName());
		return report;
	}

	@Test
	public void crashIsReportedByNotificationAndSentByEmail() {
		AppHost.lms();
		Intent report = crash(new IllegalStateException("boom"));
		// The body holds exception lines in the "****** name: value" form; the log's Uri travels
		// separately as a string extra.
		String body = report.getStringExtra("CRASH_REPORT_BODY");
		assertTrue(body, body.contains("****** Exception type: java.lang.IllegalStateException\n****** Exception message: boom\n"));
		Uri log = Uri.parse(report.getStringExtra("CRASH_REPORT_TEXT_FILE_Uri_as_String"));
		assertTrue(new File(log.getPath()).isFile());
		// A crash not caused by corruption leaves the UserData database in place; compare the
		// corruption test, where the list ends empty.
		assertTrue(Arrays.asList(RuntimeEnvironment.getApplication().databaseList()).contains("UserData"));

		// setup() runs the screen through resume, which shows the dialog whose positive button
		// sends the report.
		SendBugReportUiActivity screen = Robolectric.buildActivity(SendBugReportUiActivity.class, report).setup().get();
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper, so the finish and the chooser
		// can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		Intent mail = MainMenuTest.chosen(screen, Intent.ACTION_SEND);
		assertArrayEquals(screen.getResources().getStringArray(R.array.crash_report_emails), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("EDOS crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text is exactly the crash body, one newline, then getSysInfo(); extra text on
		// either side would fail this.
		assertEquals(body + "\n" + SendBugReportUiActivity.getSysInfo(), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(log, mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}

	@Test
	public void databaseErrorReportDeletesTheDatabases() {
		AppHost.lms();
		// A database error other than corruption keeps the databases. A later crash replaces the
		// notification, which then opens the later report.
		crash(new VelbeTecReportException("Consider re-installing the application.", new SQLiteConstraintException("UNIQUE constraint failed")));
		// A constraint failure wrapped in VelbeTecReportException still keeps UserData.
		assertTrue(Arrays.asList(RuntimeEnvironment.getApplication().databaseList()).contains("UserData"));
		Intent report = crash(new VelbeTecReportException("Consider re-installing the application.", new SQLiteDatabaseCorruptException("disk image is malformed")));
		// With SQLiteDatabaseCorruptException as the cause, every database is gone, not just
		// UserData.
		assertEquals(0, RuntimeEnvironment.getApplication().databaseList().length);
		assertEquals("Consider re-installing the application.", report.getStringExtra("SP_REPORT_TEXT"));
		String body = report.getStringExtra("CRASH_REPORT_BODY");
		assertTrue(body, body.contains("****** Exception type: android.database.sqlite.SQLiteDatabaseCorruptException\n"));
		// The report message is appended last, after the exception lines of the wrapped cause.
		assertTrue(body, body.endsWith("****** SP Report message: Consider re-installing the application."));
	}

	@Test
	public void keepAliveBindsTheServiceAroundLongWork() {
		AppHost.lms();
		Application app = RuntimeEnvironment.getApplication();
		// The returned key is the ServiceConnection used for the bind; the service is also
		// started, as the next line shows.
		Object key = OriginOfLifeService.keepMeAlive(app);
		assertEquals(OriginOfLifeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getBoundServiceConnections().contains((ServiceConnection) key));
		OriginOfLifeService.noNeedToKeepMeAlive(app, key);
		assertFalse(shadowOf(app).getBoundServiceConnections().contains((ServiceConnection) key));
		// The connection unbound most recently is the same object, so callers must pass back the
		// exact key they got.
		assertSame(key, shadowOf(app).getUnboundServiceConnections().get(shadowOf(app).getUnboundServiceConnections().size() - 1));
	}
}
