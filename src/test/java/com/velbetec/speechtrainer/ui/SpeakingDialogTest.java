package com.velbetec.speechtrainer.ui;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.MIC;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.idleUntil;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.recognizer.SpeakingHost;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The speaking screens, from the speak screen the unit's flow opens (behind the licence check)
 * to the assessments, against the recognition server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakingDialogTest {
	private static final double LOUD = -8;
	private static final double CLEAR = -17;
	private static final double SOFT = -23;

	@Before
	public void setUp() throws Exception {
		SpeakingHost.signIn();
		SpeakingHost.installSpeakingUnit();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
		Session.CurrentLiveSession = null;
		Session.CurrentLiveSessionDeviceNode = null;
	}

	/** The speak screen's intent as the unit's flow builds it: the listen screen's next. */
	static Intent speakIntent() {
		Intent listen = UnitFlowStrategyFactory.getStrategy("Speaking").constructNodes(SpeakingHost.SPEAKING_UNIT, RuntimeEnvironment.getApplication());
		return listen.getParcelableExtra("FLOW_NEXT");
	}

	/** The speak screen started from behind the licence check, the recognizer connected. */
	static SpeakUiActivity openSpeakScreen() throws Exception {
		SpeakingHost.connectBehindLicence();
		SpeakUiActivity screen = Robolectric.buildActivity(SpeakUiActivity.class, speakIntent()).setup().get();
		// What onResume does once the check passes.
		Session.CurrentLiveSession = new Session(screen.getSpeakingUnit());
		Session.CurrentLiveSessionDeviceNode = screen.getFirstSpeakingDeviceNode();
		java.lang.reflect.Field manager = SpeakUiActivity.class.getDeclaredField("mFlowManager");
		manager.setAccessible(true);
		manager.set(screen, screen.createDialogFlowManager());
		screen.showDialogStartOptions();
		return screen;
	}

	static List<String> options(SpeakUiActivity screen) {
		List<String> texts = new ArrayList<>();
		for (ViewGroup option : screen.mUserOptionsLayouts) {
			texts.add(((TextView) option.findViewById(R.id.subtitle_text_view)).getText().toString());
		}
		return texts;
	}

	static String highlighted(SpeakUiActivity screen) {
		for (ViewGroup option : screen.mUserOptionsLayouts) {
			View text = option.findViewById(R.id.subtitle_text_view);
			if (text.getBackground() != null && shadowOf(text.getBackground()).getCreatedFromResId() == R.drawable.speak_user_selected_option) {
				return ((TextView) text).getText().toString();
			}
		}
		return null;
	}

	static int barLevel(SpeakUiActivity screen) {
		return image(screen.findViewById(R.id.speak_feedback_bar_image));
	}

	/** Waits for the options to be offered, says the words and waits for the option the recognizer matched and its score bar. */
	static String answer(SpeakUiActivity screen, String option, double... levels) {
		assertTrue("options shown", idleUntil(() -> options(screen).contains(option) && highlighted(screen) == null, 20000));
		MIC.say(words(levels));
		String[] seen = { null };
		assertTrue("answer recognized", idleUntil(() -> (seen[0] = highlighted(screen)) != null
				&& barLevel(screen) != R.drawable.sentence_bar_empty, 20000));
		return seen[0];
	}

	@Test
	public void licenceCheckStopsTheSpeakScreen() throws Exception {
		int requests = SpeakingHost.recognizer().received.size();
		SpeakUiActivity screen = Robolectric.buildActivity(SpeakUiActivity.class, speakIntent()).setup().get();
		assertFalse(LmsConnectorImpl.isApplicationAsrLicensed());
		List<String> popups = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				popups.add(AppHost.describe(dialog));
			}
		}
		assertEquals("[Dialog: No license | [No license, " + screen.getString(R.string.no_license_for_speaking_no_license) + ", Yes, No]]", popups.toString());
		assertNotEquals(RecognizerChannelState.Connected, RecognizerChannelProvider.getChannel().waitForConnection(1000));
		assertEquals(requests, SpeakingHost.recognizer().received.size());

		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(idleUntil(screen::isFinishing, 1000));
		assertEquals(ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog, shadowOf(screen).getResultCode());
	}

	@Test
	public void speakingDialogIsRecognizedScoredAndAssessed() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		assertEquals("I am fine, thanks.", answer(screen, "Not good.", LOUD, LOUD, CLEAR, CLEAR));
		assertTrue(idleUntil(() -> barLevel(screen) == ScoreUtilities.getGradeBarResId(12, true), 2000));
		assertEquals("In London.", answer(screen, "In London.", SOFT, SOFT));
		assertTrue(idleUntil(() -> barLevel(screen) == ScoreUtilities.getGradeBarResId(5, true), 2000));

		Intent[] next = { null };
		assertTrue("assessment opened", idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000));
		ActivityController<AssessmentUiActivity> assessment = Robolectric.buildActivity(AssessmentUiActivity.class, next[0]).setup();
		assertTrue(idleUntil(() -> AppHost.lms().calls.contains("ClientProgressReport"), 10000));
		ViewGroup rows = assessment.get().findViewById(R.id.assessments_layout);
		assertEquals(2, rows.getChildCount());
		assertEquals(R.drawable.assessment_background_high, image(rows.getChildAt(0).findViewById(R.id.assessment_background_image)));
		assertEquals(R.drawable.assessment_background_medium, image(rows.getChildAt(1).findViewById(R.id.assessment_background_image)));
		assessment.recreate();
		assertEquals("11:4 21:2 ", storedSentences());
	}

	/** The drawable resource an image view shows. */
	static int image(View view) {
		android.graphics.drawable.Drawable d = ((ImageView) view).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Waits for an alert with the given title and answers it with the button. */
	static void answerAlert(String title, int button) {
		AlertDialog[] alert = { null };
		assertTrue(title + " shown", idleUntil(() -> AppHost.showingDialog() instanceof AlertDialog
				&& AppHost.describe(alert[0] = (AlertDialog) AppHost.showingDialog()).startsWith("Dialog: " + title + " |"), 20000));
		if (button == 0) {
			alert[0].cancel();
		} else {
			alert[0].getButton(button).performClick();
		}
	}

	@Test
	public void failedRecognitionOffersRetryTipsSkipAndCancel() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		String[] offered = { "Not good.", "In London." };
		assertTrue(idleUntil(() -> options(screen).contains(offered[0]), 20000));
		MIC.say(words(LOUD, LOUD, LOUD));
		answerAlert("Oops", DialogInterface.BUTTON_POSITIVE);
		assertTrue(idleUntil(() -> options(screen).isEmpty(), 5000));
		assertTrue(idleUntil(() -> options(screen).contains(offered[0]), 20000));
		MIC.say(words(LOUD, LOUD, LOUD));
		answerAlert("Oops", DialogInterface.BUTTON_NEUTRAL);
		answerAlert("Tips", DialogInterface.BUTTON_POSITIVE);
		assertTrue(idleUntil(() -> options(screen).contains(offered[0]), 20000));
		MIC.say(words(LOUD, LOUD, LOUD));
		answerAlert("Oops", DialogInterface.BUTTON_NEGATIVE);

		// Skipped: score -1 for the first option, whose next node follows.
		assertTrue(idleUntil(() -> options(screen).contains(offered[1]), 20000));
		UserDialogNodeScores skipped = Session.CurrentLiveSession.getUserBranch().iterator().next();
		assertEquals(11, skipped.UserNode.NodeId);
		assertEquals(-1, skipped.SentenceScore);
		assertTrue(skipped.Skipped);
		MIC.say(words(LOUD));
		answerAlert("Oops", 0);
		assertTrue(idleUntil(screen::isFinishing, 5000));
		assertEquals(1, Session.CurrentLiveSession.getUserBranch().size());
	}

	static String storedSentences() {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = ((VelbeTecSQLiteConnection) TrainerApplication.getSessionsScoresStorage()).getReadableDatabase()
				.rawQuery("SELECT NodeId, Grade FROM SessionSentence ORDER BY rowid", null)) {
			while (c.moveToNext()) {
				rows.append(c.getInt(0)).append(':').append(c.getInt(1)).append(' ');
			}
		}
		return rows.toString();
	}
}
