/*
 * Saves a finished grammar quiz through the MEDO storage instead of the listening tables, then
 * triggers a progress report to the LMS.
 */
package com.velbetec.speechtrainer.edusoft.ui;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.sqlite.MedoScoresStorageManager;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.ui.ListenReviewUiActivity;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

public class GrammarReviewUiActivity extends ListenReviewUiActivity {

    /**
     * The question count stored is the length of the per-answer array, so 10 answers with 7
     * correct are saved as 7 out of 10. The cast assumes the application's storage implements
     * MedoScoresStorageManager. The report is posted to the UI thread after the database write
     * returns.
     */
    @Override
    protected void saveListenSessionScore(final boolean[] isAnswerCorrectArray, final int correctCount, final long unitId) {
                
        UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);        

        MedoScoresStorageManager sm = (MedoScoresStorageManager) TrainerApplication.getSessionsScoresStorage();             
        sm.addGrammarQuizData(md, new QuizGrades(unitId, isAnswerCorrectArray.length, correctCount, System.currentTimeMillis()));
        
        runOnUiThread(new Runnable() {
            public void run() {
                TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());                	
            }
        });
    }
}
