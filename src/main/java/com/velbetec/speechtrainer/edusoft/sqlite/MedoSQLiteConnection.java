/*
 * Stores grammar quiz results and idiom visits in two extra SQLite tables on top of the shared
 * trainer database. It also answers unreported-session queries and their JSON export for these two
 * unit types, passing every other type to the superclass. Each add method drops the unit's cached
 * score and inserts a session row. In the same transaction it then sets AverageScore and Coverage
 * on the unit's row in the Units table. UI activities reach it through MedoScoresStorageManager,
 * call an add method, then ask the LMS connector to report progress.
 */
package com.velbetec.speechtrainer.edusoft.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MedoSQLiteConnection extends VelbeTecSQLiteConnection 
                                  implements MedoScoresStorageManager {

    private static final String TAG="MEDO SQLite";

    public MedoSQLiteConnection(Context context) {
        super(context);
    }

    /**
     * Creates the base tables first through super, then the GrammarSession and IdiomsSession
     * tables; both use SessionId as INTEGER PRIMARY KEY, so SQLite assigns it when no id is
     * supplied on insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {    
        super.onCreate(db);
        db.execSQL("CREATE TABLE " + TableGrammarSession.NAME + " (" +
                TableGrammarSession.COLUMN_ID + " INTEGER PRIMARY KEY, " +
                TableGrammarSession.COLUMN_UNIT_ID + " INTEGER, " +
                TableGrammarSession.COLUMN_QUESTIONS_DONE + " INTEGER, " +
                TableGrammarSession.COLUMN_CORRECT_ANSWERS + " INTEGER, " +
                TableGrammarSession.COLUMN_TIME + " INTEGER" +
                ");");
        db.execSQL("CREATE TABLE " + TableIdiomsSession.NAME + " (" +
                TableIdiomsSession.COLUMN_ID + " INTEGER PRIMARY KEY, " +
                TableIdiomsSession.COLUMN_UNIT_ID + " INTEGER, " +
                TableIdiomsSession.COLUMN_TIME + " INTEGER" +
                ");");
    }

    @Override
    public void addGrammarQuizData(UnitMetadata md, QuizGrades score) {
        // The cached score for this unit is dropped before the write, so a later lookup does not
        // return the value from before this session.
        mUnitScoreCache.remove(md.Id);
        SQLiteDatabase db = getWritableDatabase();
        // keepMeAlive is paired with releaseMe in the finally block, which runs on every exit
        // path, including the early returns.
        keepMeAlive();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(TableGrammarSession.COLUMN_UNIT_ID, md.Id);
            values.put(TableGrammarSession.COLUMN_QUESTIONS_DONE, score.TotalQuestions);
            values.put(TableGrammarSession.COLUMN_CORRECT_ANSWERS, score.CorrectAnswers);
            values.put(TableGrammarSession.COLUMN_TIME, System.currentTimeMillis());
            long res = db.insert(TableGrammarSession.NAME, null, values);
            // insert returns -1 on failure; returning here skips setTransactionSuccessful, so
            // endTransaction in finally rolls back and the Units row is left untouched.
            if (res < 0) {
                SpLog.e(TAG, "Unable to insert grammar session data into SQLite. Result:" + res);
                return;
            }
            SpLog.d(TAG, "Inserted grammar session for unit " + md.Id + " with score " + score.CorrectAnswers +
                    " out of " + score.TotalQuestions + " into SQLite. Id:" + res);
            
            // A negative result skips the Units update but still commits the session row;
            // otherwise the stored AverageScore is this value times three, e.g. 0.5 becomes 1.5.
            float newUnitScore = getLastUnitScore(score);
            
            // update unit score
            if (newUnitScore >= 0){                            
                ContentValues ats = new ContentValues();
                ats.put("AverageScore", newUnitScore * 3);
                ats.put("Coverage", 1);
                // The where clause is built by concatenating the numeric unit id; update returns
                // the number of rows changed, so a unit missing from Units gives 0, which passes
                // the check below and the session still commits.
                long attsRes = db.update("Units", ats, "Id=" + md.Id, null);
                if (attsRes < 0) {
                    SpLog.w(TAG, "Unable to update unit total score data into SQLite. Result:" + attsRes);
                    return;
                }
                SpLog.d(TAG, "Updated unit's total score score with score " + newUnitScore  + " of unit " +
                        md.Id + " into SQLite. Id:" + attsRes);
            }            
            // Without this call endTransaction discards both the insert and the Units update.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits or rolls back first, then the handle is closed and the
            // keep-alive released.
            db.endTransaction();
            db.close();
            releaseMe();
        }
    }

	/**
	 * Records an idiom visit as a row holding only unit id and time, then sets the unit's
	 * AverageScore to 3 and Coverage to 1, with the same transaction and early-return rules as
	 * addGrammarQuizData.
	 */
	@Override
	public void addIdiomSessionScore(UnitMetadata md) {
		mUnitScoreCache.remove(md.Id);
        SQLiteDatabase db = getWritableDatabase();
        keepMeAlive();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(TableIdiomsSession.COLUMN_UNIT_ID, md.Id);
            values.put(TableIdiomsSession.COLUMN_TIME, System.currentTimeMillis());
            long res = db.insert(TableIdiomsSession.NAME, null, values);
            if (res < 0) {
                SpLog.e(TAG, "Unable to insert idioms session data into SQLite. Result:" + res);
                return;
            }
            SpLog.d(TAG, "Inserted idioms session for unit " + md.Id + " into SQLite. Id:" + res);
            
            // Idiom sessions carry no grade, so the unit score written is the fixed value 3.
            float newUnitScore = 3;
            
            // update unit score
            if (newUnitScore >= 0){                            
                ContentValues ats = new ContentValues();
                ats.put("AverageScore", newUnitScore);
                ats.put("Coverage", 1);
                long attsRes = db.update("Units", ats, "Id=" + md.Id, null);
                if (attsRes < 0) {
                    SpLog.w(TAG, "Unable to update unit total score data into SQLite. Result:" + attsRes);
                    return;
                }
                SpLog.d(TAG, "Updated unit's total score score with score " + newUnitScore  + " of unit " +
                        md.Id + " into SQLite. Id:" + attsRes);
            }            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            releaseMe();
        }
		
	}
	
	/**
	 * Grammar sessions have question and answer counts and are read with the listening-grade
	 * reader; idiom sessions use the generic reader; any other type string goes to the superclass.
	 * unit_type must be non-null, since equals is called on it.
	 */
	@Override
    public List<?> getUnreportedGrades(String unit_type, long last_time) {
		if (unit_type.equals("Grammar")) {
            return getUnreportedListeningGrades(TableGrammarSession.NAME, last_time);
        }
		if (unit_type.equals("Idioms")) {
            return getUnreportedGenericSessions(TableIdiomsSession.NAME, last_time);
        }
		else {			
		    return super.getUnreportedGrades(unit_type, last_time);
		}
	}
	
	/**
	 * Fetches the unreported sessions once and returns null, not an empty array, when there are
	 * none. Otherwise it serializes them with the converter that matches the reader chosen in
	 * getUnreportedGrades. Other types are handed to the superclass with the original arguments.
	 * The raw List cast drops the wildcard so the converters accept the list.
	 */
	@Override
	public JSONArray jsonSessions(String unit_type, long last_time) throws JSONException {
	    List<?> sessions = getUnreportedGrades(unit_type, last_time);
	    
	    if (sessions.isEmpty()) 
            return null;
	    
	    if (unit_type.equals("Grammar")) {
            return jsonListenSessions((List)sessions);
        }
        if (unit_type.equals("Idioms")) {
            return jsonGenericSessions((List)sessions);
        }
        else {          
            return super.jsonSessions(unit_type, last_time);
        }		
	}
}
