/*
 * Checks the settings screen opened from the main menu: the account and licence entries and the
 * LMS calls they make, the bug report, and the debug screen reached by entering a code. It also
 * checks that changes are read back by the Configuration, reported to the backup manager, and that
 * new server addresses sign the user out and reset their connections. click stands in for a tap on
 * a preference row, and afterWait waits out the progress dialog and returns whatever dialog
 * follows.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.IBackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.Configuration;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.ui.ProductDescriptionUiActivity;
import com.velbetec.speechtrainer.ui.SendBugReportUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;
import com.velbetec.speechtrainer.ui.credentials.EditCredentialsUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LmsStandIn;

/** The settings screen, opened by the main menu's Settings command, and ConfigurationImpl reading it back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The menu's command only records a start intent, so the settings activity is built from that
	 * intent.
	 */
	private static SettingsUiActivity openSettings() {
		MainMenuUiActivity menu = MainMenuTest.openMenu();
		menu.findViewById(R.id.main_command_settings).performClick();
		return Robolectric.buildActivity(SettingsUiActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/**
	 * Entering "debug" as the licence code starts a SettingsUiActivity whose PREFS_ID extra names
	 * the debug_prefs layout; that activity is built and returned.
	 */
	private static SettingsUiActivity openDebugSettings(SettingsUiActivity settings) {
		click(settings, "license_enter_code");
		AlertDialog code = (AlertDialog) AppHost.showingDialog();
		((EditText) code.findViewById(R.id.input)).setText("debug");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent debug = shadowOf(settings).getNextStartedActivity();
		assertEquals(R.layout.debug_prefs, debug.getIntExtra(SettingsUiActivity.PREFS_ID, 0));
		return Robolectric.buildActivity(SettingsUiActivity.class, debug).setup().get();
	}

	/** Clicks the preference as a user's tap on its row does. */
	private static void click(SettingsUiActivity settings, String key) {
		// The row is found by comparing each adapter item with the preference by identity, and the
		// screen's item click is then fired at that index; a key that is not shown ends in an
		// AssertionError.
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == settings.findPreference(key)) {
				screen.onItemClick(null, null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No preference " + key);
	}

	private static String summary(SettingsUiActivity settings, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/** Waits for the wait dialog to go and answers the dialog shown then, if any. */
	private static Dialog afterWait() {
		// Waits up to 20000 ms until no ProgressDialog is showing, then returns the dialog showing
		// at that point, or null.
		assertTrue(AppHost.idleUntil(() -> !(AppHost.showingDialog() instanceof ProgressDialog), 20000));
		return AppHost.showingDialog();
	}

	@Test
	public void settingsShowTheAccountAndOpenTheirEntries() {
		LmsStandIn lms = AppHost.lms();
		MainMenuTest.signIn();
		SettingsUiActivity settings = openSettings();
		assertEquals("1.0", summary(settings, "software_version_pref_key"));
		Preference credentials = settings.findPreference("credentials_editor");
		assertEquals(settings.getString(R.string.pref_user_credentials_new), credentials.getTitle());
		assertEquals(EditCredentialsUiActivity.class.getName(), credentials.getIntent().getComponent().getClassName());
		assertEquals(settings.getString(R.string.license_expired), summary(settings, "license_expiration"));
		assertEquals(settings.getString(R.string.trial), summary(settings, "license_type"));

		// The number of LMS calls so far, so the calls made by the clicks below can be picked out
		// later.
		int calls = lms.calls.size();
		click(settings, "refresh_license");
		// A licence refresh ends with no dialog left showing.
		assertNull(afterWait());
		click(settings, "license_buy");
		Dialog noPlans = afterWait();
		Intent product = shadowOf(settings).getNextStartedActivity();
		// Either outcome of buying passes: the product description screen is started, or the
		// dialog says that buying is available soon.
		assertTrue(product != null ? product.getComponent().getClassName().equals(ProductDescriptionUiActivity.class.getName())
				: AppHost.describe(noPlans).contains(settings.getString(R.string.buy_available_soon_title)));
		if (noPlans != null) {
			noPlans.dismiss();
		}
		click(settings, "license_enter_code");
		AlertDialog code = (AlertDialog) AppHost.showingDialog();
		((EditText) code.findViewById(R.id.input)).setText("ABC-123");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog rejected = afterWait();
		assertTrue(AppHost.describe(rejected).contains(settings.getString(R.string.error_lms_error_license_rejected)));
		rejected.dismiss();
		// An empty code refreshes the licence, which the LMS refuses (3: expired).
		click(settings, "license_enter_code");
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog refused = afterWait();
		assertTrue(AppHost.describe(refused).contains(settings.getString(R.string.error_lms_error_code, 3)));
		refused.dismiss();
		synchronized (lms) {
			// containsAll ignores order and repeated calls, so this only checks that each of the
			// three calls was made at least once since the snapshot.
			assertTrue(lms.calls.subList(calls, lms.calls.size()).containsAll(Arrays.asList("UserLicense", "PurchasePlan", "PUT UserLicense")));
		}

		click(settings, "prefs_send_debug");
		Intent report = shadowOf(settings).getNextStartedActivity();
		assertEquals(SendBugReportUiActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("Debug log", report.getStringExtra("SP_REPORT_TEXT"));
		// The report body must include the application name line, and the text file it points to
		// must exist.
		assertTrue(report.getStringExtra("CRASH_REPORT_BODY").contains("Application name: EDOS v1.0 release 1"));
		assertTrue(new File(Uri.parse(report.getStringExtra("CRASH_REPORT_TEXT_FILE_Uri_as_String")).getPath()).isFile());

		SettingsUiActivity debug = openDebugSettings(settings);
		// The debug screen offers the recognizer server address but has no buy entry.
		assertNotNull(debug.findPreference(settings.getString(R.string.settings_sip_server_address_key)));
		assertNull(debug.findPreference("license_buy"));
	}

	@Test
	public void changedSettingsAreReadBackByTheConfiguration() {
		AppHost.lms();
		// The platform's backup manager, told of each change
		List<String> backups = new ArrayList<>();
		// A dynamic proxy stands for the backup service; it records the package name passed to
		// each dataChanged call and returns null for every method.
		ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class, (IBackupManager) Proxy.newProxyInstance(
				IBackupManager.class.getClassLoader(), new Class<?>[] { IBackupManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("dataChanged")) {
						backups.add((String) args[0]);
					}
					return null;
				}));
		Configuration config = TrainerApplication.getConfig();
		SettingsUiActivity settings = openSettings();
		// Cleared after the screen opens, so only the toggle below can satisfy the check.
		backups.clear();
		click(settings, settings.getString(R.string.settings_sound_fx_enabled_key));
		assertTrue(backups.contains(settings.getPackageName()));
		click(settings, settings.getString(R.string.settings_anonymous_statistics_key));
		// One click on each of the two toggles turned both off, so both were on before.
		assertFalse(config.getSoundFxEnabled());
		assertFalse(config.shouldSendUsageStatistics());
		assertEquals(7, config.getNotificationDaysInterval());
		click(settings, settings.getString(R.string.settings_practice_days_interval_key));
		// The second item of the list sets the interval to 2 days; idling lets the change be saved
		// before it is read.
		shadowOf(((AlertDialog) AppHost.showingDialog()).getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, config.getNotificationDaysInterval());

		SettingsUiActivity debug = openDebugSettings(settings);
		// Debug logging is off until the debug toggles are clicked.
		assertFalse(SpLog.isAtLogLevel(SpLog.LogLevel.Debug));
		for (int key : new int[] { R.string.settings_debug_log_key, R.string.settings_verbose_log_key,
				R.string.settings_keep_mrcp_recordings_key, R.string.settings_fake_mode_key }) {
			click(debug, debug.getString(key));
		}
		// The four clicks turn on debug log, verbose log, keeping recordings and fake mode, and
		// the log level then reaches Verbose.
		assertTrue(config.DEBUG() && config.VERBOSE() && config.shouldKeepRecording() && config.getInFakeMode());
		assertTrue(SpLog.isAtLogLevel(SpLog.LogLevel.Verbose));
	}

	@Test
	public void newServerAddressesResetTheirConnections() {
		LmsStandIn lms = AppHost.lms();
		MainMenuTest.signIn();
		SettingsUiActivity debug = openDebugSettings(openSettings());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The same LMS under another host name, so the stored address actually changes.
		String newLms = lms.address().replace("127.0.0.1", "localhost");
		((ListPreference) debug.findPreference(debug.getString(R.string.settings_lms_server_address_key))).setValue(newLms);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(newLms, TrainerApplication.getConfig().getLmsServerAddress());
		// A new LMS address clears the username and session id and restarts the main activity; the
		// flags must equal exactly CLEAR_TOP and NEW_TASK.
		assertNull(TrainerApplication.getUserData().getUsername());
		assertNull(TrainerApplication.getUserData().getCurrentLmsSessionId());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EdosMainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());

		// With the debug log on, the app's log tells of the recognizer connection being recreated.
		click(debug, debug.getString(R.string.settings_debug_log_key));
		((ListPreference) debug.findPreference(debug.getString(R.string.settings_sip_server_address_key))).setValue("localhost");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("localhost", TrainerApplication.getConfig().getSipServerAddress());
		assertTrue(Arrays.stream(SpLog.getLatestLogLines())
				.anyMatch(line -> line.Message.contains("Sip/Mrcp clients are disconnected! Requesting reconnecting")));
	}
}
