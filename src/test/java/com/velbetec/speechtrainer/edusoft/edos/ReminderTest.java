/*
 * Checks the practice reminder alarm. The alarm is armed the practice-days interval after use, at
 * a fixed time of day; it moves or is cancelled when the setting changes, and it is armed again
 * after a boot broadcast. When it fires, it posts a notification that opens
 * PracticeNotifyUiActivity, whose buttons restart the app or arm the alarm again. The helpers read
 * the next alarm from Robolectric's shadow alarm manager, cancel it to mimic its loss, and compute
 * the trigger times the tests expect.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.ui.PracticeNotifyUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

/** The practice reminder armed by ConfigurationImpl and the screens, its notification and PracticeNotifyUiActivity. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	/**
	 * Milliseconds in a day, as a long so that day counts multiply without int overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The trigger time of the armed reminder, or null when none is armed. */
	private static Long armedAt() {
		// Only the earliest scheduled alarm is read, so the tests rely on at most one reminder
		// being armed.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		if (alarm == null) {
			return null;
		}
		// Fails unless the alarm's intent targets AlarmReceiver, so an unrelated alarm cannot pass
		// for the reminder.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm.getTriggerAtMs();
	}

	/** Drops the armed alarm, as a reboot or its firing does. */
	private static ShadowAlarmManager.ScheduledAlarm disarm() {
		// An alarm must be armed; with none, alarm is null and the next line throws. The alarm is
		// returned so a caller can still fire its operation.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		alarms().cancel(alarm.operation);
		return alarm;
	}

	/** Local midnight of today plus the days and the time of day to notify at. */
	private static long todayPlus(int days) {
		// For example, todayPlus(2) is local midnight plus 2 × 86400000 ms plus the configured
		// time-of-day offset.
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return midnight + days * DAY + RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.time_of_day_to_notify_at);
	}

	private static void setPracticeDays(String days) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes at once, and idling the main looper then lets the app's preference
		// listener arm the alarm again before the test reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.settings_practice_days_interval_key), days).commit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getText(textId), View.FIND_VIEWS_WITH_TEXT);
		// Taps the first Button whose text matches; get throws if there is no such button.
		found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reminderIsArmedThePracticeDaysAfterLastUse() {
		AppHost.lms();
		MainMenuTest.openMenu();
		// With no setting changed, the reminder is armed 7 days ahead.
		assertEquals(Long.valueOf(todayPlus(7)), armedAt());
		setPracticeDays("2");
		assertEquals(Long.valueOf(todayPlus(2)), armedAt());
		// The value "-1" leaves no reminder armed.
		setPracticeDays("-1");
		assertNull(armedAt());
		setPracticeDays("3");

		// A reboot loses the alarm; BootReceiver arms it again for the same day.
		disarm();
		// The boot broadcast is delivered only when the main looper is idled on the next line.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Long.valueOf(todayPlus(3)), armedAt());
	}

	@Test
	public void alarmPostsTheReminderAndItsScreenRestartsTheAppOrRearms() throws Exception {
		AppHost.lms();
		Context app = RuntimeEnvironment.getApplication();
		MainMenuTest.openMenu();
		// The alarm is cancelled first and its PendingIntent is then sent, as the platform would
		// at trigger time, so any alarm armed afterwards must come from the firing.
		disarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Long.valueOf(todayPlus(7)), armedAt());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 assumes that the reminder is the only active notification.
		Notification reminder = notifications.getActiveNotifications()[0].getNotification();
		assertEquals("Time to practise with EDOS", shadowOf(reminder).getContentTitle());
		assertEquals(app.getText(R.string.need_practice_notification_text), shadowOf(reminder).getContentText());
		assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
		assertEquals(PracticeNotifyUiActivity.class.getName(), open.getComponent().getClassName());

		// Clears the record of started activities, so the next one read is the one started by the
		// practice-now button.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		PracticeNotifyUiActivity practice = Robolectric.buildActivity(PracticeNotifyUiActivity.class, open).setup().get();
		press(practice, R.string.practice_now);
		assertTrue(practice.isFinishing());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EdosMainActivity.class.getName(), restart.getComponent().getClassName());

		ActivityController<PracticeNotifyUiActivity> later = Robolectric.buildActivity(PracticeNotifyUiActivity.class, open).setup();
		// The alarm is cancelled before the later button is pressed; the alarm checked after
		// destroy therefore had to be armed again along this path.
		disarm();
		press(later.get(), R.string.practice_later);
		assertTrue(later.get().isFinishing());
		later.pause().stop().destroy();
		assertEquals(Long.valueOf(todayPlus(7)), armedAt());
	}
}
