package com.velbetec.speechtrainer.session;

import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persists speaking-session and quiz results. The getUnreported methods select by since and, in
 * some overloads, by unit type or table.
 */
public interface ScoresStorageManager {
	public void addSessionData(Session session);
	public void addQuizData(UnitMetadata unitMetadata, QuizGrades quizScores);
	public List<?> getUnreportedGrades(String unitType, long since);
	public List<QuizGrades> getUnreportedGenericSessions(String tableName, long since);
	public List<Long> getDialogScoredUnitIds();
	public JSONArray jsonSessions(String unitType, long since) throws JSONException;
	public QuizGrades getQuizScores(UnitMetadata unitMetadata);
	public List<UnitMetadata> getScoredQuizUnits();
	public UnitOverallScore getUnitOverallScore(UnitMetadata unitMetadata);
	public List<SessionGrades> getSessionsForDialogUnit(long unitId);
	public List<QuizGrades> getUnreportedListeningGrades(String tableName, long since);
	public List<SessionGrades> getUnreportedSpeakingGrades(long since);
	/**
	 * Overload of the method above that takes no table name.
	 */
	public List<QuizGrades> getUnreportedListeningGrades(long since);
}
