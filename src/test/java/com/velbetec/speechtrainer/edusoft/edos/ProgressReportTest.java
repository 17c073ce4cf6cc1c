/*
 * Checks that reportClientProgress sends one ClientProgressReport for each unit type that has new
 * sessions, and that a type whose report the LMS refuses is sent again on the next call, with no
 * other type. The test replaces the LMS's ClientProgressReport handler with one that fails once
 * and then delegates, and restoreReportCall puts the saved handler back. reports maps each report
 * stored after a given count to its unit type.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.sqlite.MedoSQLiteConnection;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.LmsContent;
import standin.LmsStandIn;

/** The progress report to the LMS: one ClientProgressReport per unit type with new sessions. */
@RunWith(RobolectricTestRunner.class)
public class ProgressReportTest {
	/**
	 * The original handler is saved when the test instance is built, before any test replaces it.
	 */
	private final LmsStandIn.RestMethod mReport = AppHost.lms().methods.get("ClientProgressReport");

	@After
	public void restoreReportCall() {
		AppHost.lms().methods.put("ClientProgressReport", mReport);
	}

	/** The reports the stand-in stored since the given count, by the unit type they tell of. */
	private static Map<String, JSONObject> reports(int since) throws Exception {
		Map<String, JSONObject> byType = new HashMap<>();
		synchronized (AppHost.lms().content) {
			// since must not be larger than the list size; each report's JSON is an array and only
			// its first element is read, so a later report of the same type overwrites an earlier
			// one in the map.
			for (LmsContent.Report report : AppHost.lms().content.reports.subList(since, AppHost.lms().content.reports.size())) {
				JSONObject session = new JSONArray(report.json).getJSONObject(0);
				long unit = session.getLong("unit_id");
				byType.put(UnitsProvider.getInstance().getUnitMetadata(unit).Type, session);
			}
		}
		return byType;
	}

	private static int reportCount() {
		synchronized (AppHost.lms().content) {
			return AppHost.lms().content.reports.size();
		}
	}

	@Test
	public void reportPerUnitType() throws Exception {
		ContentCatalogTest.signIn();
		UnitContentTest.download(101, 201, 301, 401);
		ProgressRankTest.storeSession(101, 3, 2);
		MedoSQLiteConnection scores = (MedoSQLiteConnection) TrainerApplication.getSessionsScoresStorage();
		scores.addQuizData(UnitsProvider.getInstance().getUnitMetadata(201), new QuizGrades(201, 2, 1, System.currentTimeMillis()));
		scores.addGrammarQuizData(UnitsProvider.getInstance().getUnitMetadata(301), new QuizGrades(301, 2, 2, System.currentTimeMillis()));
		scores.addIdiomSessionScore(UnitsProvider.getInstance().getUnitMetadata(401));

		// The LMS fails the first report it gets; the other types are still reported.
		boolean[] failed = { false };
		// The one-slot array lets the lambda remember that it has already failed; only the first
		// call gets a response with code 1, and every later call is passed to the saved handler.
		AppHost.lms().methods.put("ClientProgressReport", (put, p) -> {
			if (!failed[0]) {
				failed[0] = true;
				return LmsStandIn.response(1, "");
			}
			return mReport.answer(put, p);
		});
		int before = reportCount();
		TrainerApplication.getLmsConnector().reportClientProgress(RuntimeEnvironment.getApplication());
		// Four types have data, so three reports stored means every type except the refused one
		// got through within 10000 ms.
		assertTrue(AppHost.idleUntil(() -> reportCount() - before == 3, 10000));

		// The failed type is sent again next time, and only it.
		TrainerApplication.getLmsConnector().reportClientProgress(RuntimeEnvironment.getApplication());
		assertTrue(AppHost.idleUntil(() -> reportCount() - before == 4, 10000));
		// The condition never holds, so this simply idles for 500 ms, giving any extra report time
		// to arrive before the count is checked again.
		AppHost.idleUntil(() -> false, 500);
		Map<String, JSONObject> sent = reports(before);
		assertEquals(4, reportCount() - before);
		JSONArray branch = sent.get("Speaking").getJSONArray("client_session_branch");
		assertEquals(2, branch.length());
		// node_id 1 and grade 3 match the first sentence that storeSession(101, 3, 2) recorded.
		assertEquals(1, branch.getJSONObject(0).getInt("node_id"));
		assertEquals(3, branch.getJSONObject(0).getInt("grade"));
		assertEquals(1, sent.get("Listening").getInt("correct_answers"));
		assertEquals(2, sent.get("Grammar").getInt("questions_answered"));
		assertEquals(2, sent.get("Grammar").getInt("correct_answers"));
		assertTrue(sent.get("Idioms").has("timestamp"));
	}
}
