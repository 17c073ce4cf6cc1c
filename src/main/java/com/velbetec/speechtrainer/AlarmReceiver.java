/*
 * Schedules and shows a recurring practice reminder. setAlarms replaces any pending alarm for this
 * receiver with one set to the next notification time. When that alarm fires, onReceive swaps the
 * old notification for a new one. createPracticeNotification then stores today's midnight as the
 * last trigger day and schedules the next alarm, which keeps the chain going. The interval comes
 * from the app configuration; if the configuration is missing or the interval is negative, no
 * alarm is set.
 */
package com.velbetec.speechtrainer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.ui.PracticeNotifyUiActivity;

import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver 
{
	private static final String TAG = "SP_ST AlarmReceiver";
	
	/**
	 * Every setAlarms call uses this request code with the same intent, so they all address one
	 * PendingIntent and cancel removes the earlier alarm.
	 */
	private static final int ALARM_ID = 1209124;
	/**
	 * A fixed id lets cancelPracticeNotification remove the notice that createPracticeNotification
	 * posted.
	 */
	private static final int NOTIFICATION_ID = 7123872;
	
	private static final String AlarmReceiver_SharedPreferences = "AlarmReceiver_SharedPreferences";
	private static final String LAST_TIME_ALARM_TRIGGERED_SP_KEY = "LAST_TIME_ALARM_TRIGGERED";
	/**
	 * A negative value marks "never triggered", and getNextNotificationTime then counts from today
	 * instead.
	 */
	private static final long LAST_TIME_ALARM_TRIGGERED_default_value = -1;
	
	@Override
	public void onReceive(Context cntxt, Intent data) {
		cancelPracticeNotification(cntxt);
		SpLog.d(TAG, "Timer poped. Showing user notification...");
		createPracticeNotification(cntxt);
	}
	
	public static void cancelPracticeNotification(Context cntxt) {
		NotificationManager notificationMgr = (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel(NOTIFICATION_ID);
	}
	
	public static void createPracticeNotification(Context cntxt) {
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = cntxt.getText(R.string.need_practice_notification_text);

		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		Intent notificationIntent = new Intent(cntxt.getApplicationContext(), PracticeNotifyUiActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(cntxt.getApplicationContext(), 0, notificationIntent, 0);
		
		String title = cntxt.getString(R.string.need_practice_notification_title, cntxt.getString(R.string.app_name));
		CharSequence text = cntxt.getText(R.string.need_practice_notification_text);
		notification.setLatestEventInfo(cntxt.getApplicationContext(), title, text, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		
		NotificationManager notificationMgr = (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationMgr.notify(NOTIFICATION_ID, notification);
		
		// Records today as the trigger day and schedules the following alarm, so each fired alarm
		// sets up the next one.
		setAlarms(cntxt, true);
	}
	
	public static void setAlarms(Context cntxt, boolean updateLastTimeTriggered) {
		if (updateLastTimeTriggered) {
			SharedPreferences p = getAlarmPreferences(cntxt);
			SharedPreferences.Editor e = p.edit();
			e.putLong(LAST_TIME_ALARM_TRIGGERED_SP_KEY, getTodayAsLong());
			e.commit();
		}
		
		Intent intent = new Intent(cntxt, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(cntxt, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) cntxt.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first keeps at most one pending alarm, and it leaves none when the computed
		// time is not positive.
		am.cancel(sender);
		
		long nextNotificationTime = getNextNotificationTime(cntxt);
		if (nextNotificationTime > 0L) {
			SpLog.d(TAG, "Will set alarm to "+new Date(nextNotificationTime).toString());
			// An RTC alarm does not wake the device; it is delivered when the device next wakes.
			am.set(AlarmManager.RTC, nextNotificationTime, sender);
		} else {
			SpLog.d(TAG, "Will NOT set alarm");
		}
	}
	
	/**
	 * Returns midnight of the current day in the default time zone. HOUR and AM_PM are both set,
	 * so the result is 00:00 and not noon.
	 */
	private static long getTodayAsLong() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		
		return cal.getTimeInMillis();
	}

	/**
	 * Returns -1 when there is no configuration or the interval is negative, and setAlarms treats
	 * that as no alarm.
	 */
	private static long getNextNotificationTime(Context cntxt) {
		long nextNotificationTime = -1;
		Configuration cfg = TrainerApplication.getConfig();
		if (null != cfg) {
			int intervalDays = cfg.getNotificationDaysInterval();
			if (intervalDays >= 0) {
				long lastTimeAlarmTrigered = getAlarmPreferences(cntxt).getLong(LAST_TIME_ALARM_TRIGGERED_SP_KEY, LAST_TIME_ALARM_TRIGGERED_default_value);
				if (lastTimeAlarmTrigered < 0) {
					lastTimeAlarmTrigered = getTodayAsLong();
				}
				int timeOfDayToNotifyAt = cntxt.getResources().getInteger(R.integer.time_of_day_to_notify_at);
				// 24L keeps the day product in long arithmetic. Example: interval 2, midnight of
				// day D, 36000000 ms offset gives D+2 at 10:00. With an interval of 0, a time
				// already passed moves on by one day.
				nextNotificationTime = (lastTimeAlarmTrigered + intervalDays*24L*60*60*1000 + timeOfDayToNotifyAt);
				if (intervalDays == 0 && nextNotificationTime <= System.currentTimeMillis()) {
					nextNotificationTime += 24L*60*60*1000;
				}
			}
		}
		return nextNotificationTime;
	}
	
	private static SharedPreferences getAlarmPreferences(Context cntxt) {
		return cntxt.getSharedPreferences(AlarmReceiver_SharedPreferences, Context.MODE_PRIVATE);
	}
}
