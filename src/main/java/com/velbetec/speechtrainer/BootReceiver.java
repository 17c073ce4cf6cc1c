/*
 * Reschedules the practice alarm after a device boot, which clears pending alarms. Passing false
 * keeps the stored last-trigger day, so the next time is computed from that day.
 */
package com.velbetec.speechtrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver 
{
	private static final String TAG = "SP_ST BootReceiver";

	@Override
	public void onReceive(Context cntxt, Intent data) {
		Log.i(TAG, "Device booted. Setting VelbeTec timers...");
		AlarmReceiver.setAlarms(cntxt, false);
	}
}
