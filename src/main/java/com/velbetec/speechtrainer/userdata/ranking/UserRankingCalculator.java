package com.velbetec.speechtrainer.userdata.ranking;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

import java.util.Collection;

public class UserRankingCalculator {
    private static final String TAG = "SP_ST RnkCalc";

    private static Collection<Rank> msRanks = null;


    /**
     * Returns the first rank above the current level that is not yet filled. If every higher rank
     * passes it returns the last one passed, and if there is none above it returns null.
     */
    public static Rank getCurrentRank(Context applicationContext) {
        RankingData ranksData = TrainerApplication.getRankingData();
        Rank rankToReturn = null;

        // load ranks if necessary
        if (msRanks == null) {
            msRanks = new RankingBuilder(applicationContext).Ranks;
        }

        //calculate the current completed and consumed sentences pools
        SentencesPool sentencesPool = new SentencesPool(TrainerApplication.getSessionsScoresStorage(), ranksData);
        int startingRank = ranksData.getCurrentRank();
        int newValidRank = startingRank;


        // try out the ranks above the current one, stopping at the first one whose conditions are not fulfilled
        for (Rank aRank : msRanks) {
            SpLog.d(TAG, "Checking rank level: " + aRank.Level + " type: " + aRank.getClass().getName());
            // Ranks at or below the stored level are skipped without touching the pool.
            if (startingRank < aRank.Level) {
                // Sentences consumed by an earlier rank in this loop are not available to later
                // ranks.
                if (!aRank.hasBeenFilled(sentencesPool)) {
                    rankToReturn = aRank;

                    // stop looking for a better rank, we want this rank
                    break;
                } else {
                    // store the better rank and keep looking for an even better one
                    newValidRank = aRank.Level;
                    rankToReturn = aRank;
                }
            } else {
                SpLog.d(TAG, "Current rank is better. I'll skip this rank check.");
            }
        }
        // Persists only on a level change, handing over all sentences consumed in this pass.
        if (startingRank != newValidRank) {
            ranksData.setNewAchivement(newValidRank, sentencesPool.ConsumedSentences);
        }
        return rankToReturn;
    }
}
