/*
 * Base type for one rank level: each subclass decides in hasBeenFilled whether a sentences pool
 * meets its condition, while the level, tip text and grade are common to all.
 */
package com.velbetec.speechtrainer.userdata.ranking;

public abstract class Rank {
    public final int Level;
    private final String mNextRankTip;
    public final Grade RankGrade;

    protected Rank(int level, String nextRankTip, Grade rankGrade) {
        Level = level;
        mNextRankTip = nextRankTip;
        RankGrade = rankGrade;
    }

    public abstract boolean hasBeenFilled(SentencesPool sentencesPool);

    public String getNextRankTip(){
        return mNextRankTip;
    }

    /**
     * Equality and hash use only Level, so ranks of different subclasses with the same level
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Rank &&
                ((Rank) o).Level == this.Level;
    }

    @Override
    public int hashCode() {
        return this.Level;
    }
}
