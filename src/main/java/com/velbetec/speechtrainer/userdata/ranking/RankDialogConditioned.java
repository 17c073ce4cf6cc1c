/*
 * Rank for the XML condition type "dialog": it counts as filled once the pool holds any completed
 * sentence, and it moves no sentences into the consumed list.
 */
package com.velbetec.speechtrainer.userdata.ranking;

public class RankDialogConditioned extends Rank {
    public static final String XML_CONDITION_TYPE = "dialog";

    public RankDialogConditioned(int level, String nextRankTip, Grade rankGrade) {
        super(level, nextRankTip, rankGrade);
    }

    @Override
    public boolean hasBeenFilled(SentencesPool sentencesPool) {
        return sentencesPool.CompletedSentences.size() > 0;
    }
}
