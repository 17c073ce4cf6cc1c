/*
 * Checks the progress screen's counts and percentages, the catalog's score and coverage images,
 * and the rank calculator, using sessions that storeSession writes in the same shape the unit
 * flows store them. Each test signs in, downloads the units it needs, stores sessions and then
 * reads the results back. rankNeedsHarderUnits adds a unit to the shared LMS catalog, so the
 * catalog is copied when the test instance is built and restored after each test.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ProgressUiActivity;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.userdata.ranking.Rank;
import com.velbetec.speechtrainer.userdata.ranking.UserRankingCalculator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.LmsContent;

/** The progress screen and the rank, from sessions stored as the units' flows store them. */
@RunWith(RobolectricTestRunner.class)
public class ProgressRankTest {
	/**
	 * JUnit builds a new instance for each test method, so this copy is taken before each test;
	 * the copy into a new list keeps later additions to the shared list out of it.
	 */
	private final List<LmsContent.Unit> mCatalog = new ArrayList<>(AppHost.lms().content.units);

	@After
	public void restoreCatalog() {
		// Clears and refills inside the lock on the content object, the same lock the tests hold
		// when they add units or read reports.
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.clear();
			AppHost.lms().content.units.addAll(mCatalog);
		}
	}

	/** Stores a speaking session along the dialog's first options, one grade per sentence said. */
	static void storeSession(long unitId, int... grades) {
		// The unit must already be downloaded, and it must be a speaking unit, or the cast fails.
		SpeakingUnit unit = (SpeakingUnit) UnitsProvider.getInstance().retreiveReadyUnit(unitId);
		Session session = new Session(unit);
		DialogNodeDeviceSide device = unit.BranchedDialog.RootDeviceSideNode;
		// Each grade is recorded against the current device node and its first user option, and
		// the walk then moves on to that option's next device node, so the grades describe one
		// path through the dialog.
		for (int grade : grades) {
			session.addUserDialogNodeScores(new UserDialogNodeScores(device, device.UserOptions[0], grade,
					new ContentRecognizeResponse.WordGrade[0], false));
			device = device.UserOptions[0].NextDeviceSide;
		}
		// The whole session is stored in one call, only after every sentence has been added.
		TrainerApplication.getSessionsScoresStorage().addSessionData(session);
	}

	@Test
	public void progressScreen() {
		ContentCatalogTest.signIn();
		UnitContentTest.download(101, 201);
		// Five sentences in all, with grades 3, 2, 1 and 4, 2, plus 2; the expected counts are
		// high 2 (the 3 and the 4), medium 2 (the 2s) and low 1, and 2 of 5 gives "40%".
		storeSession(101, 3, 2);
		storeSession(101, 1, 4);
		storeSession(101, 2);
		UnitMetadata listening = UnitsProvider.getInstance().getUnitMetadata(201);
		// Two quiz results for the same unit 201, each with 2 questions and 1 right answer.
		TrainerApplication.getSessionsScoresStorage().addQuizData(listening, new QuizGrades(201, 2, 1, System.currentTimeMillis()));
		TrainerApplication.getSessionsScoresStorage().addQuizData(listening, new QuizGrades(201, 2, 1, System.currentTimeMillis()));

		MainMenuUiActivity menu = Robolectric.buildActivity(MainMenuUiActivity.class).setup().get();
		// The click only records the intent to start the activity, so the progress activity is
		// built from that recorded intent.
		menu.findViewById(R.id.main_command_progress).performClick();
		ProgressUiActivity progress = Robolectric.buildActivity(ProgressUiActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("2", ContentCatalogTest.text(progress, R.id.speaking_high_scored_sentences_count));
		assertEquals("2", ContentCatalogTest.text(progress, R.id.speaking_med_scored_sentences_count));
		assertEquals("1", ContentCatalogTest.text(progress, R.id.speaking_low_scored_sentences_count));
		assertEquals("5", ContentCatalogTest.text(progress, R.id.speaking_total_sentences));
		assertEquals("40%", ContentCatalogTest.text(progress, R.id.speaking_high_percent_text));
		// One of the two listening units done (twice), 2 of 4 answers right.
		assertEquals("50%", ContentCatalogTest.text(progress, R.id.listening_coverage_percent_text));
		assertEquals("50%", ContentCatalogTest.text(progress, R.id.listening_score_text));

		// Score of the last session (2: medium) and coverage: 2 of the dialog's 4 options said.
		UnitMetadata speaking = UnitsProvider.getInstance().getUnitMetadata(101);
		assertEquals(0.5f, TrainerApplication.getSessionsScoresStorage().getUnitOverallScore(speaking).getUnitCoverage(), 0f);
		ContentCatalogUiActivity catalog = Robolectric.buildActivity(ContentCatalogUiActivity.class,
				new Intent().putExtra("filter_type", "Speaking")).setup().get();
		ContentCatalogTest.select(catalog, 101);
		// The last stored session for 101 has the single grade 2, which the catalog shows with the
		// medium score image.
		assertEquals(R.drawable.unit_average_score_med, ContentCatalogTest.image(catalog, R.id.unit_score_image));
		// The expected drawable is computed with the same helper the screen uses, for the coverage
		// of 0.5 checked above.
		assertEquals(ScoreUtilities.getHorizontalCoverageDrawableResId(0.5f), ContentCatalogTest.image(catalog, R.id.unit_covered_image));
	}

	@Test
	public void rankFromSentences() {
		ContentCatalogTest.signIn();
		UnitContentTest.download(101);
		// With no sessions stored, the next rank to reach is level 1.
		Rank next = UserRankingCalculator.getCurrentRank(RuntimeEnvironment.getApplication());
		assertEquals(1, next.Level);
		assertEquals("Finish a speaking dialog to reach the next rank.", next.getNextRankTip());

		// Low grades finish a dialog but fill no sentence rank.
		storeSession(101, 1, 1);
		// After one session of grades 1 and 1, the next rank is 2, and the stored current rank is
		// 1.
		next = UserRankingCalculator.getCurrentRank(RuntimeEnvironment.getApplication());
		assertEquals(2, next.Level);
		assertEquals("Say 3 more sentences with a good score.", next.getNextRankTip());
		assertEquals(1, TrainerApplication.getRankingData().getCurrentRank());

		// These two sessions add the sentences 3, 2, 4 and 2 to the earlier 1 and 1, making six in
		// all.
		storeSession(101, 3, 2);
		storeSession(101, 4, 2);
		next = UserRankingCalculator.getCurrentRank(RuntimeEnvironment.getApplication());
		assertEquals(3, next.Level);
		assertEquals("Speaker", next.RankGrade.Name);
		assertEquals(R.drawable.unit_level_intermediate, next.RankGrade.DrawableId);
		assertEquals(2, TrainerApplication.getRankingData().getCurrentRank());
		// The three sentences that filled rank 2 are used up; the fourth (2) does not count for rank 3.
		assertEquals(3, TrainerApplication.getRankingData().getUnConsumedSentences().size());
		assertEquals("Say 5 more sentences with a very good score in harder units.", next.getNextRankTip());
	}

	@Test
	public void rankNeedsHarderUnits() {
		synchronized (AppHost.lms().content) {
			// Unit 103 is Intermediate but points at unit 101's files, so its dialog has the same
			// shape as 101's; restoreCatalog removes it again after the test.
			AppHost.lms().content.units.add(new LmsContent.Unit(103, "Job Interview", "Speaking", "Intermediate", true, 2,
					new File(LmsContent.UNITS, "101"), "start.jpg"));
		}
		ContentCatalogTest.signIn();
		UnitContentTest.download(101, 103);
		// Nine sessions of two grade-4 sentences give 18 very good sentences, all from unit 101.
		for (int i = 0; i < 9; i++) {
			storeSession(101, 4, 4);
		}
		// Ranks 2 and 3 take 8 sentences; the other 10 are from a Beginner unit, and rank 4 asks for
		// Basic or harder.
		Rank next = UserRankingCalculator.getCurrentRank(RuntimeEnvironment.getApplication());
		assertEquals(4, next.Level);
		assertEquals("Say 10 more sentences with a very good score in harder units.", next.getNextRankTip());

		// Five sessions in unit 103 add ten very good sentences from an Intermediate unit, which
		// is the ten that rank 4 asked for.
		for (int i = 0; i < 5; i++) {
			storeSession(103, 4, 4);
		}
		next = UserRankingCalculator.getCurrentRank(RuntimeEnvironment.getApplication());
		assertEquals(5, next.Level);
		// Reaching rank 4 makes level 5 the next rank.
		assertEquals(4, TrainerApplication.getRankingData().getCurrentRank());
	}
}
