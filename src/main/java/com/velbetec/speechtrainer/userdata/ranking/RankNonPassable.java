/*
 * Rank whose hasBeenFilled always returns false, so any check against this rank fails whatever the
 * pool holds.
 */
package com.velbetec.speechtrainer.userdata.ranking;

// Ranks which you can't rank-up above
public class RankNonPassable extends Rank {
    public RankNonPassable(int level, String nextRankTip, Grade rankGrade) {
        super(level, nextRankTip, rankGrade);
    }

    @Override
    public boolean hasBeenFilled(SentencesPool sentencesPool) {
        return false;
    }
}
