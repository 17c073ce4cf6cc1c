/*
 * Extends the shared scores storage contract with writes for grammar quiz results and idiom
 * visits; MedoSQLiteConnection implements both, and UI code reaches them by casting the
 * application's session storage.
 */
package com.velbetec.speechtrainer.edusoft.sqlite;

import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.unit.UnitMetadata;

public interface MedoScoresStorageManager extends ScoresStorageManager {
	void addGrammarQuizData(UnitMetadata md, QuizGrades score);
	void addIdiomSessionScore(UnitMetadata md);
}
