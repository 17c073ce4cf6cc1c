package com.velbetec.speechtrainer.edusoft.edos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LmsStandIn;

/**
 * The host's part of a run under Robolectric: the LMS stand-in on the address the app's settings
 * name, and a main looper that is idled while the app's own threads work.
 */
public final class AppHost {
	private static LmsStandIn msLms;

	private AppHost() {
	}

	/** The port of the LMS stand-in: the app's default LMS port unless lms.port names another. */
	public static int lmsPort() {
		return Integer.getInteger("lms.port", LmsStandIn.PORT);
	}

	/** The LMS stand-in, started once for the JVM. */
	public static synchronized LmsStandIn lms() {
		if (msLms == null) {
			try {
				msLms = new LmsStandIn(lmsPort()).start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return msLms;
	}

	/** Idles the main looper until the condition holds; false when it did not within the time. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	/** The texts of the views shown under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	public static String describe(Activity activity) {
		return "Screen " + activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView());
	}

	public static String describe(Dialog dialog) {
		String title = "";
		if (dialog instanceof AlertDialog) {
			CharSequence t = shadowOf((AlertDialog) dialog).getTitle();
			title = t == null ? "" : t.toString() + " | ";
		}
		return "Dialog: " + title + texts(dialog.getWindow().getDecorView());
	}

	public static String describe(Intent intent) {
		return "Started " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction())
				+ (intent.getExtras() != null ? " " + intent.getExtras().keySet() : "");
	}
}
