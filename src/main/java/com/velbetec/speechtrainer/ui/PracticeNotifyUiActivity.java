package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;

public class PracticeNotifyUiActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_notify_dialog);
	}

	/**
	 * Actually enter to practice
	 * @param v the clicked view
	 */
	public void onUserClickedPractice(View v) {
		// The application restarts before this dialog finishes.
		TrainerApplication.restart();
		finish();	
	}

	/**
	 * Do not practice
	 * @param v the clicked view
	 */
	public void onUserClickedLater(View v) {
		finish();		
	}

	@Override
	protected void onDestroy() {
		// onDestroy runs after Practice, after Later and after any other way the dialog closes, so
		// the alarm is renewed on every exit.
		super.onDestroy();
		
		// When the activity is destroyed, will renew the alarm
		AlarmReceiver.setAlarms(getApplicationContext(), true);
	}
}
