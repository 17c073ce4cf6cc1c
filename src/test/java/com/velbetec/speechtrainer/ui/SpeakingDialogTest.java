package com.velbetec.speechtrainer.ui;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.MIC;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.idleUntil;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;
import com.velbetec.speechtrainer.recognizer.SpeakingHost;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		SpeakingHost.connectBehindLicence();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
		Session.CurrentLiveSession = null;
		Session.CurrentLiveSessionDeviceNode = null;
	}

	/** The speak screen as the unit's flow opens it (the listen screen's next), started from behind the licence check. */
	static SpeakUiActivity openSpeakScreen() throws Exception {
		Intent listen = UnitFlowStrategyFactory.getStrategy("Speaking").constructNodes(SpeakingHost.SPEAKING_UNIT, RuntimeEnvironment.getApplication());
		Intent speak = listen.getParcelableExtra("FLOW_NEXT");
		SpeakUiActivity screen = Robolectric.buildActivity(SpeakUiActivity.class, speak).setup().get();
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
		ViewGroup layout = screen.mSubtitlesLayout;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View option = layout.getChildAt(i).findViewById(R.id.subtitle_text_view);
			if (option != null && layout.getChildAt(i).getId() != R.id.subtitle_text_view) {
				texts.add(((TextView) option).getText().toString());
			}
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
