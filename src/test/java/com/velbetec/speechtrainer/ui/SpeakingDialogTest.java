/*
 * Drives the speak screen, the assessment, the sentence review and learning mode under
 * Robolectric, with each test signed in by SpeakingHost.signIn in setUp and undone by
 * SpeakingHost.release in tearDown. Most tests reach the screen through openSpeakScreen, which
 * builds the speak intent from the speaking catalog and then, in behindLicence, sets the static
 * Session fields and the private flow manager by reflection before offering the start options.
 * Answers are spoken by handing MIC.say the samples SpeakingHost.words builds from one level per
 * word, and idleUntil polls until the options, the highlighted option, the score bars, the alerts
 * or the next started activity reach the awaited state. Results are then read back from
 * Session.CurrentLiveSession, the SessionSentence table, the WAV files in the session folder and
 * the HTML the review's WebView loaded. The class itself keeps only constants, so state that
 * carries from one step to the next lives in Session and SpeakingHost.
 */
package com.velbetec.speechtrainer.ui;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.MIC;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.idleUntil;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.words;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The speaking screens, from the speak screen the unit's flow opens (behind the licence check)
 * to the assessments, against the recognition server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakingDialogTest {
	/**
	 * Levels handed to SpeakingHost.words, one per word said; going by the assertions, alternating
	 * LOUD and QUIET words colour the QUIET ones BB0000 and the LOUD ones 009900, and five CLEAR
	 * words give a session grade of 100.
	 */
	private static final double LOUD = -8;
	private static final double CLEAR = -16;
	private static final double SOFT = -22;
	private static final double QUIET = -32;

	@Before
	public void setUp() throws Exception {
		SpeakingHost.signIn();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
	}

	/** The speak screen's intent as the unit's flow builds it, played from the speaking catalog: the listen screen's next. */
	static Intent speakIntent() {
		return SpeakingHost.playFromSpeakingCatalog(SpeakingHost.SPEAKING_UNIT).getParcelableExtra("FLOW_NEXT");
	}

	/** The speak screen started from behind the licence check, the recognizer connected. */
	static SpeakUiActivity openSpeakScreen() throws Exception {
		Intent speak = speakIntent();
		// Must run before setup(): licenceCheckStopsTheSpeakScreen builds the same intent without
		// it and gets the No license dialog and no recognizer connection.
		SpeakingHost.connectBehindLicence();
		return behindLicence(Robolectric.buildActivity(SpeakUiActivity.class, speak).setup().get());
	}

	/** Does for the screen what its onResume does once the licence check passes. */
	static <T extends SpeakUiActivity> T behindLicence(T screen) throws Exception {
		Session.CurrentLiveSession = new Session(screen.getSpeakingUnit());
		Session.CurrentLiveSessionDeviceNode = screen.getFirstSpeakingDeviceNode();
		// mFlowManager is private, so it is set by reflection; renaming that field in
		// SpeakUiActivity makes getDeclaredField throw NoSuchFieldException in every test that
		// uses this helper.
		java.lang.reflect.Field manager = SpeakUiActivity.class.getDeclaredField("mFlowManager");
		manager.setAccessible(true);
		manager.set(screen, screen.createDialogFlowManager());
		// Called only after both Session fields and the flow manager have been set.
		screen.showDialogStartOptions();
		return screen;
	}

	/**
	 * Subtitle texts of the shown options in mUserOptionsLayouts order; an empty list means no
	 * options are on screen, which the failed recognition test waits for after a retry.
	 */
	static List<String> options(SpeakUiActivity screen) {
		List<String> texts = new ArrayList<>();
		for (ViewGroup option : screen.mUserOptionsLayouts) {
			texts.add(((TextView) option.findViewById(R.id.subtitle_text_view)).getText().toString());
		}
		return texts;
	}

	/**
	 * Text of the option whose subtitle background was created from speak_user_selected_option, or
	 * null when none is marked; answer treats null as not matched yet.
	 */
	static String highlighted(SpeakUiActivity screen) {
		for (ViewGroup option : screen.mUserOptionsLayouts) {
			View text = option.findViewById(R.id.subtitle_text_view);
			// Options without any background are skipped before shadowOf is asked for the
			// drawable's resource id.
			if (text.getBackground() != null && shadowOf(text.getBackground()).getCreatedFromResId() == R.drawable.speak_user_selected_option) {
				return ((TextView) text).getText().toString();
			}
		}
		return null;
	}

	/**
	 * Resource id of the feedback bar's drawable, 0 when it shows none (see image).
	 */
	static int barLevel(SpeakUiActivity screen) {
		return image(screen.findViewById(R.id.speak_feedback_bar_image));
	}

	/** Waits for the options to be offered, says the words and waits for the option the recognizer matched and its score bar. */
	static String answer(SpeakUiActivity screen, String option, double... levels) {
		// Waiting until nothing is highlighted keeps the words from being said while an earlier
		// answer's highlight is still up; the option argument only gates this wait, and the
		// returned text is whatever the recognizer matched.
		assertTrue("options shown", idleUntil(screen, () -> options(screen).contains(option) && highlighted(screen) == null, 20000));
		MIC.say(words(levels));
		// A one-element array lets the lambda hand out the last highlighted text, since a lambda
		// cannot assign a local variable.
		String[] seen = { null };
		// The bar must also have left sentence_bar_empty, so the method returns once a score is
		// shown, not at the first highlight.
		assertTrue("answer recognized", idleUntil(screen, () -> (seen[0] = highlighted(screen)) != null
				&& barLevel(screen) != R.drawable.sentence_bar_empty, 20000));
		return seen[0];
	}

	@Test
	public void licenceCheckStopsTheSpeakScreen() throws Exception {
		// Counting the recognizer's requests first lets the end of the test show that none were
		// sent while the licence blocked the screen.
		int requests = SpeakingHost.recognizer().received.size();
		SpeakUiActivity screen = Robolectric.buildActivity(SpeakUiActivity.class, speakIntent()).setup().get();
		assertFalse(LmsConnectorImpl.isApplicationAsrLicensed());
		List<String> popups = new ArrayList<>();
		// getShownDialogs also keeps dialogs already dismissed, so only those still showing are
		// described.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				popups.add(AppHost.describe(dialog));
			}
		}
		assertEquals("[Dialog: No license | [No license, " + screen.getString(R.string.no_license_for_speaking_no_license) + ", Yes, No]]", popups.toString());
		// waitForConnection returns the state reached within its timeout; after a second the
		// channel still is not Connected.
		assertNotEquals(RecognizerChannelState.Connected, RecognizerChannelProvider.getChannel().waitForConnection(1000));
		assertEquals(requests, SpeakingHost.recognizer().received.size());

		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After No is clicked, the screen finishes with the result code for going back to the
		// content catalog.
		assertTrue(idleUntil(screen::isFinishing, 1000));
		assertEquals(ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog, shadowOf(screen).getResultCode());
	}

	@Test
	public void speakingDialogIsRecognizedScoredAndAssessed() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		// Progress reports already sent are counted, so the later wait sees a new one sent once
		// the assessment is open.
		int reports = java.util.Collections.frequency(AppHost.lms().calls, "ClientProgressReport");
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		// The matched option, not the one waited for, is asserted: three levels come back as the
		// three-word "A coffee, please.", and the next answer's two levels as "Small, please.".
		assertEquals("A coffee, please.", answer(screen, "A cup of tea, please.", LOUD, LOUD, CLEAR));
		// answer returns once the bar has left empty; this wait is for it to reach the grade 12
		// bar (grade 5 for the second answer).
		assertTrue(idleUntil(() -> barLevel(screen) == ScoreUtilities.getGradeBarResId(12, true), 2000));
		assertEquals("Small, please.", answer(screen, "Large, please.", SOFT, SOFT));
		assertTrue(idleUntil(() -> barLevel(screen) == ScoreUtilities.getGradeBarResId(5, true), 2000));

		Intent[] next = { null };
		// The flow opens the assessment itself once the dialog ends; Robolectric does not start
		// it, so the captured intent is built into an activity by hand.
		assertTrue("assessment opened", idleUntil(screen, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000));
		ActivityController<AssessmentUiActivity> assessment = Robolectric.buildActivity(AssessmentUiActivity.class, next[0]).setup();
		assertTrue(idleUntil(() -> java.util.Collections.frequency(AppHost.lms().calls, "ClientProgressReport") > reports, 10000));
		ViewGroup rows = assessment.get().findViewById(R.id.assessments_layout);
		// One row per answered sentence, in order: the grade 12 answer shows the high background,
		// the grade 5 one the medium background.
		assertEquals(2, rows.getChildCount());
		assertEquals(R.drawable.assessment_background_high, image(rows.getChildAt(0).findViewById(R.id.assessment_background_image)));
		assertEquals(R.drawable.assessment_background_medium, image(rows.getChildAt(1).findViewById(R.id.assessment_background_image)));
		// After recreate the table still holds one row per answer, in insertion order: node 1
		// graded 4 and node 3 graded 2.
		assessment.recreate();
		assertEquals("1:4 3:2 ", storedSentences());

		assessment.get().findViewById(R.id.share_review_image_button).performClick();
		// Sharing goes through a chooser, which carries the actual share intent in EXTRA_INTENT.
		Intent share = shadowOf(assessment.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assessment.get().findViewById(R.id.retry_unit_image_button).performClick();
		// Retry finishes the assessment with the speak screen's result code; handing that result
		// back to the speak screen must leave it running.
		assertEquals(SpeakUiActivity.RESULT_CODE_GO_SpeakUiActivity, shadowOf(assessment.get()).getResultCode());
		shadowOf(screen).receiveResult(next[0], SpeakUiActivity.RESULT_CODE_GO_SpeakUiActivity, null);
		assertFalse(screen.isFinishing());
	}

	/** The drawable resource an image view shows. */
	static int image(View view) {
		android.graphics.drawable.Drawable d = ((ImageView) view).getDrawable();
		// 0 when the view has no drawable; otherwise the resource id Robolectric recorded when the
		// drawable was created.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** Waits for an alert with the given title and answers it with the button. */
	static String answerAlert(String title, int button) {
		// Array for the lambda to hand out the alert it matched.
		AlertDialog[] alert = { null };
		// Matches the title through AppHost.describe, whose text starts "Dialog: <title> |", so an
		// alert with another title keeps the wait going.
		assertTrue(title + " shown", idleUntil(() -> AppHost.showingDialog() instanceof AlertDialog
				&& AppHost.describe(alert[0] = (AlertDialog) AppHost.showingDialog()).startsWith("Dialog: " + title + " |"), 20000));
		// 0 cancels the alert as the back key would; the DialogInterface button constants are
		// negative, so 0 cannot be taken for one of them.
		if (button == 0) {
			alert[0].cancel();
		} else {
			alert[0].getButton(button).performClick();
		}
		// Described after answering, e.g. "Dialog: Oops | [Oops, Not a directory, OK]" in the
		// unwritable recording test.
		return AppHost.describe(alert[0]);
	}

	@Test
	public void failedRecognitionOffersRetryTipsSkipAndCancel() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		String[] offered = { "A cup of tea, please.", "Small, please." };
		// Four words that match none of the offered options; each time they bring up the Oops
		// alert.
		short[] noOption = words(LOUD, LOUD, LOUD, LOUD);
		assertTrue(idleUntil(screen, () -> options(screen).contains(offered[0]), 20000));
		MIC.say(noOption);
		// Positive retries: the options clear, as checked next, and are offered again for the same
		// node.
		answerAlert("Oops", DialogInterface.BUTTON_POSITIVE);
		assertTrue(idleUntil(() -> options(screen).isEmpty(), 5000));
		assertTrue(idleUntil(screen, () -> options(screen).contains(offered[0]), 20000));
		MIC.say(noOption);
		// Neutral opens the Tips alert; closing it returns to the same options.
		answerAlert("Oops", DialogInterface.BUTTON_NEUTRAL);
		answerAlert("Tips", DialogInterface.BUTTON_POSITIVE);
		assertTrue(idleUntil(screen, () -> options(screen).contains(offered[0]), 20000));
		MIC.say(noOption);
		// Negative skips the sentence.
		answerAlert("Oops", DialogInterface.BUTTON_NEGATIVE);

		// Skipped: score -1 for the first option, whose next node follows.
		assertTrue(idleUntil(screen, () -> options(screen).contains(offered[1]), 20000));
		// The skipped node is first in the user branch: node 1, score -1, flagged Skipped, and its
		// recording 1.wav was still saved.
		UserDialogNodeScores skipped = Session.CurrentLiveSession.getUserBranch().iterator().next();
		assertEquals(1, skipped.UserNode.NodeId);
		assertEquals(-1, skipped.SentenceScore);
		assertTrue(skipped.Skipped);
		assertTrue(new File(Session.CurrentLiveSession.getSessionStoragePath(), "1.wav").exists());
		// One word brings Oops again; cancelling it with button 0 finishes the screen, and the
		// branch still holds only the skipped node.
		MIC.say(words(LOUD));
		answerAlert("Oops", 0);
		assertTrue(idleUntil(screen::isFinishing, 5000));
		assertEquals(1, Session.CurrentLiveSession.getUserBranch().size());
	}

	/** Answers the greeting with "A cup of tea, please." (its five words; the dialog then ends) and opens the assessment the flow then opens. */
	static AssessmentUiActivity assessShortDialog(double... levels) throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		screen.findViewById(R.id.play_video_image_option_button).performClick();
		assertEquals("A cup of tea, please.", answer(screen, "A cup of tea, please.", levels));
		Intent[] next = { null };
		assertTrue("assessment opened", idleUntil(screen, () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000));
		return Robolectric.buildActivity(AssessmentUiActivity.class, next[0]).setup().get();
	}

	/** The sentence review the assessment's first row opens. */
	static SentenceAssessmentUiActivity reviewFirstSentence(AssessmentUiActivity assessment) {
		ViewGroup rows = assessment.findViewById(R.id.assessments_layout);
		// Clicking the first row's background opens the review for session step 0.
		rows.getChildAt(0).findViewById(R.id.assessment_background_image).performClick();
		Intent review = shadowOf(assessment).getNextStartedActivity();
		assertEquals(0, review.getIntExtra(SentenceAssessmentUiActivity.SESSION_STEP_ID_KEY, -1));
		return Robolectric.buildActivity(SentenceAssessmentUiActivity.class, review).setup().get();
	}

	/** The sentence review's words as "RRGGBB word" each, in its HTML. */
	static String coloured(String... words) {
		StringBuilder html = new StringBuilder();
		for (String word : words) {
			// Each argument is a six-character colour, a space, then the word: "009900 A" becomes
			// <font color="#009900">A </font>, the trailing space inside the tag.
			html.append("<font color=\"#").append(word, 0, 6).append("\">").append(word.substring(7)).append(" </font>");
		}
		return html.toString();
	}

	static String sentenceHtml(SentenceAssessmentUiActivity review) {
		String html = shadowOf((WebView) review.findViewById(R.id.sentence_assessment_webview)).getLastLoadDataWithBaseURL().data;
		// Keeps the span from the first <font to the end of the last </font> (7 characters),
		// dropping the page around it; HTML without a <font tag makes substring throw.
		return html.substring(html.indexOf("<font"), html.lastIndexOf("</font>") + 7);
	}

	/** Says the words after Try again and waits for the screen to be usable again (its "get ready" dialog shows at the click and may close in the first idle). */
	static void tryAgain(SentenceAssessmentUiActivity review, double... levels) {
		review.findViewById(R.id.retry_user_image_button).performClick();
		assertTrue(AppHost.showingDialog() instanceof ProgressDialog);
		assertTrue("ready to record", idleUntil(() -> AppHost.showingDialog() == null, 20000));
		MIC.say(words(levels));
		assertTrue("graded", idleUntil(() -> review.findViewById(R.id.retry_user_image_button).isEnabled(), 20000));
	}

	@Test
	public void sentenceReviewGradesPlaysSharesAndTriesAgain() throws Exception {
		// commit() writes the debug log setting synchronously, before any screen below is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_debug_log_key), true).commit();
		// Alternating levels: the QUIET second and fourth words come back BB0000, the LOUD ones
		// 009900, for a grade 10 bar.
		double[] levels = { LOUD, QUIET, LOUD, QUIET, LOUD };
		short[] said = words(levels);
		SentenceAssessmentUiActivity review = reviewFirstSentence(assessShortDialog(levels));
		assertEquals(coloured("009900 A", "BB0000 cup", "009900 of", "BB0000 tea,", "009900 please."), sentenceHtml(review));
		assertEquals(ScoreUtilities.getGradeBarResId(10, true), image(review.findViewById(R.id.grade_bar_image)));

		// Playing the native audio turns the icon to pause at once and back to play when playback
		// ends, within three seconds.
		review.findViewById(R.id.play_native_image).performClick();
		assertEquals(R.drawable.general_pause_icon, image(review.findViewById(R.id.play_native_image)));
		assertTrue(idleUntil(review, () -> image(review.findViewById(R.id.play_native_image)) == R.drawable.general_play_icon, 3000));

		File recording = new File(Session.CurrentLiveSession.getSessionStoragePath(), "2.wav");
		// writtenWav waits until the header is patched; the samples said must then appear
		// somewhere in 2.wav, the first sentence's recording.
		assertTrue(indexOf(writtenWav(recording), said) >= 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener gathers each MediaPlayer created from here on; the last one is the user
		// playback, whose source must be the recording.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		review.findViewById(R.id.play_user_image).performClick();
		assertEquals(Uri.fromFile(recording), players.get(players.size() - 1).getSourceUri());
		assertTrue(idleUntil(() -> image(review.findViewById(R.id.play_user_image)) == R.drawable.general_play_icon, 3000));

		// Audio sharing also goes through a chooser: type audio/wave, stream the same recording
		// file.
		review.findViewById(R.id.share_audio_button).performClick();
		Intent share = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("audio/wave", share.getType());
		assertEquals(Uri.fromFile(recording), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Five LOUD words: every word green, the bar rises to grade 12, the older bar shows grade
		// 10 with getGradeBarResId's second argument false, the stored score becomes 4 and 2.wav
		// now holds the new samples.
		said = words(LOUD, LOUD, LOUD, LOUD, LOUD);
		tryAgain(review, LOUD, LOUD, LOUD, LOUD, LOUD);
		assertTrue(idleUntil(() -> image(review.findViewById(R.id.grade_bar_image)) == ScoreUtilities.getGradeBarResId(12, true), 3000));
		assertEquals(ScoreUtilities.getGradeBarResId(10, false), image(review.findViewById(R.id.grade_bar_image_older)));
		assertEquals(4, Session.CurrentLiveSession.getUserBranch().iterator().next().SentenceScore);
		assertEquals(coloured("009900 A", "009900 cup", "009900 of", "009900 tea,", "009900 please."), sentenceHtml(review));
		assertTrue(indexOf(writtenWav(recording), said) >= 0);
	}

	@Test
	public void sessionOfTopGradedWordsGradesFull() throws Exception {
		// Five CLEAR words grade the whole session at 100.
		assessShortDialog(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
		assertEquals(100, Session.CurrentLiveSession.getSessionGrade());
	}

	@Test
	public void failedTryAgainKeepsTheRecordingAndTheScore() throws Exception {
		SentenceAssessmentUiActivity review = reviewFirstSentence(assessShortDialog(LOUD, SOFT, LOUD, SOFT, LOUD));
		File recording = new File(Session.CurrentLiveSession.getSessionStoragePath(), "2.wav");
		// Reading only after writtenWav finds the header patched keeps a half-written file from
		// being taken as the kept bytes.
		writtenWav(recording);
		byte[] kept = Files.readAllBytes(recording.toPath());

		// Three words for the five-word sentence: score 3, the grade 10 bar and the recording's
		// bytes all stay as they were.
		tryAgain(review, LOUD, LOUD, LOUD);
		assertEquals(3, Session.CurrentLiveSession.getUserBranch().iterator().next().SentenceScore);
		assertEquals(ScoreUtilities.getGradeBarResId(10, true), image(review.findViewById(R.id.grade_bar_image)));
		assertArrayEquals(kept, Files.readAllBytes(recording.toPath()));
	}

	@Test
	public void learningModePractisesEveryOptionOfTheDialog() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		// The next button opens learning mode instead of the dialog; its intent is built into the
		// activity by hand.
		screen.getNextImageButton().performClick();
		SentenceAssessmentUiActivity learning = Robolectric.buildActivity(SpeakingLearningUiActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		List<String> sentences = new ArrayList<>();
		// Steps through the sentences until the next button is hidden, recording "i/n" and each
		// sentence's HTML; all four options come unscored, in black.
		while (true) {
			TextView numbering = learning.findViewById(R.id.sentence_numbering);
			sentences.add(numbering.getText() + " " + sentenceHtml(learning));
			if (learning.findViewById(R.id.next_sentence_image_button).getVisibility() != View.VISIBLE) {
				break;
			}
			learning.findViewById(R.id.next_sentence_image_button).performClick();
		}
		assertEquals("[1/4 <font color=\"#000000\">A coffee, please.</font>, 2/4 <font color=\"#000000\">Small, please.</font>, "
				+ "3/4 <font color=\"#000000\">Large, please.</font>, 4/4 <font color=\"#000000\">A cup of tea, please.</font>]", sentences.toString());

		// Try again works on the last sentence shown, "A cup of tea, please."; its five words all
		// come back green and the bar reaches grade 12.
		tryAgain(learning, CLEAR, LOUD, LOUD, LOUD, LOUD);
		assertEquals(coloured("009900 A", "009900 cup", "009900 of", "009900 tea,", "009900 please."), sentenceHtml(learning));
		assertTrue(idleUntil(() -> image(learning.findViewById(R.id.grade_bar_image)) == ScoreUtilities.getGradeBarResId(12, true), 3000));
	}

	@Test
	public void recordingThatCannotBeWrittenEndsTheStepWithItsError() throws Exception {
		SpeakUiActivity screen = openSpeakScreen();
		File sessionFolder = new File(Session.CurrentLiveSession.getSessionStoragePath());
		sessionFolder.getParentFile().mkdirs();
		// An empty file stands where the session folder should be, so the recording cannot be
		// created there and fails with "Not a directory".
		Files.write(sessionFolder.toPath(), new byte[0]);
		int requests = SpeakingHost.recognizer().received.size();
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		// The error alert must appear and the screen finish within five seconds in all.
		long start = System.currentTimeMillis();
		assertEquals("Dialog: Oops | [Oops, Not a directory, OK]", answerAlert("Oops", DialogInterface.BUTTON_POSITIVE));
		assertTrue(idleUntil(screen::isFinishing, 5000));
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The recognizer stays connected, yet no request reaches it and no answer enters the
		// branch.
		assertEquals(RecognizerChannelState.Connected, RecognizerChannelProvider.getChannel().waitForConnection(50));
		assertEquals(requests, SpeakingHost.recognizer().received.size());
		assertEquals(0, Session.CurrentLiveSession.getUserBranch().size());
	}

	/** The samples of the WAV file once its writer has finished it (its header giving its length). */
	static short[] writtenWav(File wav) {
		// Polls until the file length is 44 plus the data size at offset 40 and the RIFF size at
		// offset 4 is that data size plus 36; a 32000-byte payload, for instance, needs a
		// 32044-byte file with 32036 at offset 4.
		assertTrue(idleUntil(() -> {
			try {
				// Arrays.copyOf pads a file shorter than 44 bytes with zeros so the header reads
				// stay in the buffer; an IOException, as when the file does not exist yet, counts
				// as not finished.
				ByteBuffer header = ByteBuffer.wrap(Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44)).order(ByteOrder.LITTLE_ENDIAN);
				return wav.length() == 44 + header.getInt(40) && header.getInt(4) == header.getInt(40) + 36;
			} catch (IOException e) {
				return false;
			}
		}, 3000));
		return wavSamples(wav);
	}

	/** The samples of a 16 kHz mono 16-bit PCM WAV file, after checking its header against its length. */
	static short[] wavSamples(File wav) {
		try {
			ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(data.array(), 0, 4, StandardCharsets.US_ASCII));
			assertEquals(data.getInt(40) + 36, data.getInt(4));
			assertEquals("WAVEfmt ", new String(data.array(), 8, 8, StandardCharsets.US_ASCII));
			// Offsets 20, 22, 24, 28 and 34 hold PCM format 1, one channel, 16000 Hz, the byte
			// rate 16000 × 1 × 2 = 32000, and 16 bits per sample.
			assertEquals(1, data.getShort(20));
			assertEquals(1, data.getShort(22));
			assertEquals(16000, data.getInt(24));
			assertEquals(32000, data.getInt(28));
			assertEquals(16, data.getShort(34));
			assertEquals("data", new String(data.array(), 36, 4, StandardCharsets.US_ASCII));
			// The count is the smaller of the bytes after the header and the declared data size,
			// halved, so a header that overstates the data cannot read past the file.
			short[] samples = new short[Math.min(data.limit() - 44, data.getInt(40)) / 2];
			data.position(44);
			// The short view starts at position 44 and keeps the little-endian order set on the
			// buffer.
			data.asShortBuffer().get(samples);
			return samples;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * First index where needle occurs in haystack, or -1; an empty needle matches at 0.
	 */
	static int indexOf(short[] haystack, short[] needle) {
		for (int i = 0; i + needle.length <= haystack.length; i++) {
			int j = 0;
			while (j < needle.length && haystack[i + j] == needle[j]) {
				j++;
			}
			if (j == needle.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each SessionSentence row in insertion order as "NodeId:Grade ", trailing space included,
	 * e.g. "1:4 3:2 "; the cursor is closed by the try block.
	 */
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
