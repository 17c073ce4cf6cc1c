/*
 * Gathers the scored sentences that no rank has used yet, for ranks to test and consume. For each
 * dialog unit with stored scores, every session's per-node scores are paired with their sentence
 * ids, and only ids the ranking data lists as unconsumed become Sentence objects. Each sentence
 * takes its difficulty from its unit's level.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class SentencesPool {
    // sentences which were not used with a specific rank
    public Queue<Sentence> CompletedSentences;
    // sentences which were used with a specific rank
    public List<Sentence> ConsumedSentences;

    public SentencesPool(ScoresStorageManager scoresStorage, RankingData rankingDatabase) {
        HashSet<Integer> unconsumedSentencesIds = rankingDatabase.getUnConsumedSentences();
        LinkedList<Sentence> completedSentences = new LinkedList<>();
        // Starts empty; only RankSentencesConditioned.hasBeenFilled fills it, with sentences it
        // uses on a successful check.
        ConsumedSentences = new LinkedList<>();
        List<Long> unitIds = scoresStorage.getDialogScoredUnitIds();
        for (long unitId : unitIds) {
            // A sentence is as difficult as the level of the unit it was said in.
            UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);
            // A unit without metadata gives LEVEL_NONE_NUMBER as the difficulty of all its
            // sentences.
            int difficulty = md == null ? UnitMetadata.LEVEL_NONE_NUMBER : md.Level;
            List<SessionGrades> sessions = scoresStorage.getSessionsForDialogUnit(unitId);
            for (SessionGrades sessionGrades : sessions) {
                for (int i = 0; i < sessionGrades.UserBranchNodeScores.length; i++) {
                    // Index i pairs a score with the sentence id at the same position in
                    // TableColumnSentenceIds.
                    int sentenceId = sessionGrades.TableColumnSentenceIds[i];
                    // A sentence id said in several sessions is added once per session, so one id
                    // can appear several times in the pool.
                    if (unconsumedSentencesIds.contains(sentenceId)) {
                        int score = sessionGrades.UserBranchNodeScores[i];
                        completedSentences.add(new Sentence(sentenceId, score, difficulty));
                    }
                }
            }
        }
        for (Sentence s : completedSentences) {
            SpLog.d("SentencesPool", "Sentence level " + s.Difficulty + " score "+ s.Score);
        }
        CompletedSentences = completedSentences;
    }
}
