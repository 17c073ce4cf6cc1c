package com.velbetec.speechtrainer.edusoft.edos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app as a device would, the Application and then the
 * launcher, against the LMS stand-in, and prints each screen and dialog it reaches and how the run
 * ends. It answers each dialog with its first button, as a user reading it would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppHost.lms();
		EdosMainActivity launcher = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		System.out.println(AppHost.describe(launcher));
		final Dialog[] last = { null };
		boolean ended = AppHost.idleUntil(() -> {
			Dialog dialog = AppHost.showingDialog();
			if (dialog != null && dialog != last[0]) {
				last[0] = dialog;
				System.out.println(AppHost.describe(dialog));
				if (dialog instanceof AlertDialog) {
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			Intent next = shadowOf(launcher).getNextStartedActivity();
			if (next != null) {
				System.out.println(AppHost.describe(next));
			}
			return launcher.isFinishing();
		}, 60000);
		System.out.println(ended ? "The run ended: " + launcher.getClass().getSimpleName() + " closed."
				: "The run is still on " + AppHost.describe(launcher));
	}
}
