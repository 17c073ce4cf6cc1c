/*
 * Tests the main menu screen and what it starts, signing in against the server AppHost.lms()
 * returns. signIn runs LmsSignIn asynchronously and waits through AppHost.idleUntil, and openMenu
 * builds MainMenuUiActivity through its lifecycle. click turns the activity a view starts into a
 * comparable string, and answerPopups clicks through alert dialogs while a test polls. signIns and
 * signInsEnded track sign-in threads by class name, so a test can wait for background sign-ins it
 * cannot reach. chosen unwraps a chooser intent and is shared with CrashReportTest.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.TrainerApplicationDetails;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.HelpUiActivity;
import com.velbetec.speechtrainer.ui.ProgressUiActivity;
import com.velbetec.speechtrainer.ui.SendBugReportUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;
import com.velbetec.speechtrainer.ui.plankton.GeneralWebViewUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import standin.LmsStandIn;

/** The main menu, opened as MainActivity.gotoMainMenu opens it, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/** Signs in as MainActivity does for a new device: the device id as user name and password. */
	static void signIn() {
		final Context app = RuntimeEnvironment.getApplication();
		// One-element array so the anonymous listener can hand back its result; it stays null
		// until onFinished runs.
		final LmsSignIn[] done = { null };
		LmsSignIn signIn = new LmsSignIn(new LmsSignIn.LmsSignInListener() {
			// The message callbacks are ignored; only completion and its outcome matter to the
			// helper.
			public void onLmsMessage(int titleResId, int messageResId, Object... params) {
			}
			public void onLmsMessage(int titleResId, String message) {
			}
			public void onLmsMessage(String title, String message) {
			}
			public void onFinished(LmsSignIn signer) {
				done[0] = signer;
			}
			public Context getAppContext() {
				return app;
			}
		});
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		signIn.setParams(device, device, "", true);
		signIn.doLoginAsync();
		// Asserting idleUntil's result turns a sign-in that never reaches onFinished into a
		// failure here rather than a hang; 30000 is the limit passed in.
		assertTrue(AppHost.idleUntil(() -> done[0] != null, 30000));
		// Finishing alone is not enough; the sign-in must also report success.
		assertTrue(done[0].hasFinishedSuccessfully());
	}

	static MainMenuUiActivity openMenu() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuUiActivity.class);
		return Robolectric.buildActivity(MainMenuUiActivity.class, intent).setup().get();
	}

	/** Clicks the view and answers the activity it starts for a result, as "Class request extras". */
	private static String click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		// getNextStartedActivityForResult takes the oldest entry off the queue, so each click in a
		// row reads its own start.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent intent = started.intent;
		// Without extras the string is just "Class code"; with them three fields follow, with null
		// and 0 for absent ones, e.g. grammar gives "…ContentCatalogUiActivity 1 Grammar <title
		// id> 0".
		String extras = intent.getExtras() == null ? "" : " " + intent.getStringExtra("filter_type") + " "
				+ intent.getIntExtra("form_title_id", 0) + " " + intent.getIntExtra("KEY_PROGRESS_ID", 0);
		return intent.getComponent().getClassName() + " " + started.requestCode + extras;
	}

	/** Answers a new popup with its first button, as StartApp does. */
	private static void answerPopups(Dialog[] last) {
		Dialog dialog = AppHost.showingDialog();
		// Remembering the last dialog answered keeps a poll loop from clicking the same
		// still-showing dialog again on every pass.
		if (dialog instanceof AlertDialog && dialog != last[0]) {
			last[0] = dialog;
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	private static String appId() {
		TrainerApplicationDetails details = TrainerApplication.getApplicationDetails();
		return details.getApplicationId() + " " + details.getPlatform();
	}

	private static List<String> callsSince(LmsStandIn lms, int from) {
		synchronized (lms) {
			// Copies the tail while holding the lms monitor, so the caller gets a fixed snapshot;
			// a bare subList stays a view of calls and would break once more calls are added.
			return Arrays.asList(lms.calls.subList(from, lms.calls.size()).toArray(new String[0]));
		}
	}

	/** The app's sign-in threads now running. */
	private static Set<Thread> signIns() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(LmsSignIn.class.getName())).collect(Collectors.toSet());
	}

	/** True when the sign-ins started since the earlier ones have ended. */
	private static boolean signInsEnded(Set<Thread> earlier) {
		// Threads from the earlier set that have ended do not matter; this is false only while
		// some sign-in thread not in that set is still running.
		return earlier.containsAll(signIns());
	}

	@Test
	public void commandsOpenTheirScreens() {
		AppHost.lms();
		signIn();
		MainMenuUiActivity menu = openMenu();
		// Every catalog start uses request code 1; the trailing space joins the extras fields.
		String catalog = ContentCatalogUiActivity.class.getName() + " 1 ";
		assertEquals(catalog + "Listening " + R.string.listen_title + " " + R.drawable.progress_listen_select,
				click(menu, R.id.main_command_listening));
		assertEquals(catalog + "Grammar " + R.string.grammar_title + " 0", click(menu, R.id.main_command_grammar));
		assertEquals(catalog + "Idioms " + R.string.idioms_title + " 0", click(menu, R.id.main_command_idioms));
		assertEquals(ProgressUiActivity.class.getName() + " 1", click(menu, R.id.main_command_progress));
		assertEquals(SettingsUiActivity.class.getName() + " 1", click(menu, R.id.main_command_settings));
		menu.findViewById(R.id.info_image_button).performClick();
		// The info button starts help without a result, so it is read with getNextStartedActivity
		// instead of click.
		assertEquals(HelpUiActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Item 0 of the options menu also opens settings, this time without a result.
		assertTrue(shadowOf(menu).clickMenuItem(0));
		assertEquals(SettingsUiActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void speakingSwitchesTheAppIdAndTheLauncherSignsInAgainAsEdos() {
		LmsStandIn lms = AppHost.lms();
		Dialog[] last = { null };
		// Sign-in threads already running before the launcher starts are left out of every later
		// wait.
		Set<Thread> earlier = signIns();
		// The launcher signs in as EDOS; the stand-in's refused licence then closes it (the licence gate).
		EdosMainActivity launcher = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		// Each poll answers any new popup, so a dialog raised during sign-in cannot stall the
		// wait.
		assertTrue(AppHost.idleUntil(() -> {
			answerPopups(last);
			return launcher.isFinishing() && signInsEnded(earlier);
		}, 30000));
		// Session of the EDOS sign-in, kept to show that the speaking sign-in and the later one
		// each get a new one.
		String edosSession = TrainerApplication.getUserData().getCurrentLmsSessionId();

		MainMenuUiActivity menu = openMenu();
		menu.findViewById(R.id.main_command_speaking).performClick();
		Intent speaking = shadowOf(menu).getNextStartedActivity();
		EdosSPMainActivity sp = Robolectric.buildActivity(EdosSPMainActivity.class, speaking).setup().get();
		// The application id and platform switch as soon as the speaking screen is set up.
		assertEquals("VelbeTecPlus 27", appId());
		Intent[] catalog = { null };
		assertTrue(AppHost.idleUntil(() -> {
			answerPopups(last);
			// The started intent is kept in the array through the assignment inside the condition,
			// for the checks below.
			return (catalog[0] = shadowOf(sp).getNextStartedActivity()) != null && signInsEnded(earlier);
		}, 30000));
		String speakingSession = TrainerApplication.getUserData().getCurrentLmsSessionId();
		assertNotEquals(edosSession, speakingSession);
		assertEquals(ContentCatalogUiActivity.class.getName(), catalog[0].getComponent().getClassName());
		assertEquals("Speaking", catalog[0].getStringExtra("filter_type"));
		assertEquals(R.string.speaking_title, catalog[0].getIntExtra("form_title_id", 0));
		assertEquals(R.drawable.sp_top_icon, catalog[0].getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", 0));

		// The catalog returns: EdosSPMainActivity answers 444353 and the menu passes it on.
		shadowOf(sp).receiveResult(catalog[0], Activity.RESULT_CANCELED, null);
		assertTrue(sp.isFinishing());
		// The speaking screen's result code is delivered to the menu by hand, as the platform
		// would on its return.
		shadowOf(menu).receiveResult(speaking, shadowOf(sp).getResultCode(), null);
		assertTrue(menu.isFinishing());
		assertEquals(444353, shadowOf(menu).getResultCode());

		// Counting calls now limits the check below to calls made after the launcher gets its
		// result.
		int calls = lms.calls.size();
		// Handing the menu's result to the launcher switches the id back to EDOS and starts a
		// fresh sign-in.
		shadowOf(launcher).callOnActivityResult(99, shadowOf(menu).getResultCode(), null);
		assertEquals("EDOS 26", appId());
		assertTrue(AppHost.idleUntil(() -> {
			answerPopups(last);
			return signInsEnded(earlier);
		}, 30000));
		// The new sign-in must reach both Authenticate and UserLicense, in any order among other
		// calls.
		assertTrue(callsSince(lms, calls).containsAll(Arrays.asList("Authenticate", "UserLicense")));
		assertNotEquals(speakingSession, TrainerApplication.getUserData().getCurrentLmsSessionId());
	}

	@Test
	public void peekingButtonAnimatesAndTogglesTheOptionsBar() {
		AppHost.lms();
		MainMenuUiActivity menu = openMenu();
		ImageView peek = menu.findViewById(R.id.main_expand_buttons_button);
		ImageView arrow = menu.findViewById(R.id.main_expand_buttons_arrow);
		View options = menu.findViewById(R.id.main_expand_options_layout);
		int[] levels = new int[6];
		for (int i = 0; i < levels.length; i++) {
			// Waits add up to 7500, 8100, 8700, 9300, 9900 and 10500 ms; the peek drawable's level
			// is read after each.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 7500 : 600));
			levels[i] = peek.getDrawable().getLevel();
		}
		// Levels climb through 1 to 4 and then rest at 0 for the last two reads.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 0 }, levels);

		peek.performClick();
		// Two seconds lets the open animation end before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, options.getVisibility());
		assertEquals(1, arrow.getDrawable().getLevel());
		// Once open, the peek button shows the close drawable.
		assertEquals(R.drawable.general_expand_options_close, shadowOf(peek.getDrawable()).getCreatedFromResId());
		peek.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, options.getVisibility());
		assertEquals(0, arrow.getDrawable().getLevel());
	}

	@Test
	public void menuClosesWithOkOnQuitAndWhenAChildFails() {
		AppHost.lms();
		MainMenuUiActivity menu = openMenu();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed and asks for confirmation instead of closing the menu.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog quit = (AlertDialog) AppHost.showingDialog();
		assertTrue(AppHost.describe(quit).contains(menu.getString(R.string.confirm_quit)));
		// The negative button dismisses the question and keeps the menu open.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.isFinishing());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		// Confirming sets RESULT_OK before finishing.
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

		// A child that failed (RESULT_OK) closes the menu, and MainActivity must hear RESULT_OK to end the app.
		menu = openMenu();
		menu.findViewById(R.id.main_command_progress).performClick();
		// RESULT_OK from the progress screen closes the menu and is passed on unchanged.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(menu.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
	}

	@Test
	public void shareFeedbackAndForum() throws Exception {
		LmsStandIn lms = AppHost.lms();
		signIn();
		MainMenuUiActivity menu = openMenu();
		// The share, feedback and forum buttons are used only after the options bar is opened and
		// its animation has run.
		menu.findViewById(R.id.main_expand_buttons_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		menu.findViewById(R.id.main_share_button).performClick();
		Intent share = chosen(menu, Intent.ACTION_SEND);
		assertEquals("image/png", share.getType());
		assertEquals("I am practising English with this app. Have a look: " + menu.getString(R.string.site_url),
				share.getStringExtra(Intent.EXTRA_TEXT));
		File image = new File(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath());
		try (InputStream asset = menu.getAssets().open("application_share_image.png")) {
			// The shared file must match the bundled asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(image.toPath()));
		}

		menu.findViewById(R.id.main_feedback_button).performClick();
		// The feedback button opens a dialog, and the choice made in it decides the kind of mail.
		AppHost.showingDialog().findViewById(R.id.problem_feedback_button).performClick();
		Intent problem = chosen(menu, Intent.ACTION_SEND);
		assertArrayEquals(menu.getResources().getStringArray(R.array.feedback_emails), problem.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("EDOS problem report (version 1.0)", problem.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(problem.getStringExtra(Intent.EXTRA_TEXT).endsWith(SendBugReportUiActivity.getSysInfo()));
		// The problem report attaches a file; the general feedback below attaches none.
		assertTrue(new File(problem.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath()).isFile());
		menu.findViewById(R.id.main_feedback_button).performClick();
		AppHost.showingDialog().findViewById(R.id.misc_feedback_button).performClick();
		Intent other = chosen(menu, Intent.ACTION_SEND);
		assertEquals("EDOS feedback (version 1.0)", other.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(other.hasExtra(Intent.EXTRA_STREAM));

		menu.findViewById(R.id.main_facebook_button).performClick();
		Intent forum = shadowOf(menu).getNextStartedActivity();
		assertEquals(GeneralWebViewUiActivity.class.getName(), forum.getComponent().getClassName());
		// The forum link goes through the LMS redirect and carries the current session id, so it
		// changes with each sign-in.
		assertEquals(lms.address() + "/app_link_redirect?session_id=" + TrainerApplication.getUserData().getCurrentLmsSessionId()
				+ "&link_name=forum", forum.getStringExtra("EXTRA_KEY_URL_STRING"));
	}

	/** The intent offered by the chooser the activity started last. */
	static Intent chosen(Activity activity, String action) {
		// Takes the next started activity off the queue, so it must be read right after the click
		// that started the chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The intent actually offered rides inside the chooser under EXTRA_INTENT.
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(action, intent.getAction());
		return intent;
	}
}
