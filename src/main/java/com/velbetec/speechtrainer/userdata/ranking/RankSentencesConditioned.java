/*
 * Rank for the XML condition type "sentence": it is filled when enough completed sentences meet
 * optional score and difficulty minimums. Checking takes sentences from the pool's
 * CompletedSentences queue; on success the matching ones move to ConsumedSentences, otherwise
 * every polled sentence goes back into the queue. The tip text reports how many matching sentences
 * were still missing at the last check.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import com.velbetec.common.SpLog;

import java.util.LinkedList;

public class RankSentencesConditioned extends Rank {
    public static final String XML_CONDITION_TYPE = "sentence";
    private final int mSentencesCount;
    private final int mSentencesScore;
    private final int mSentencesDifficulty;
    /**
     * Written by hasBeenFilled and read by getNextRankTip; it stays 0 until the first check, so
     * the tip shows 0 before any check.
     */
    private int mSentenceRequired;

    public RankSentencesConditioned(int level, String nextRankTip, Grade rankGrade, int count, int score, int difficulty) {
        super(level, nextRankTip, rankGrade);

        mSentencesCount = count;
        mSentencesScore = score;
        mSentencesDifficulty = difficulty;
    }

    @Override
    public String getNextRankTip() {
        // replaceAll treats the placeholder as a regular expression; it has no special characters,
        // so each literal occurrence is replaced.
        return super.getNextRankTip().replaceAll("%sentenceCount%", ""+mSentenceRequired);
    }

    @Override
    public boolean hasBeenFilled(SentencesPool sentencesPool) {
        boolean passed = false;
        LinkedList<Sentence> consumed = new LinkedList<>();

        mSentenceRequired = mSentencesCount;
        // Limits the loop to one pass over the queue's starting size, because failing sentences
        // are added back to the tail and would otherwise be polled again forever.
        int pollsLeft = sentencesPool.CompletedSentences.size();
        while (mSentenceRequired > 0 && pollsLeft > 0) {
            Sentence sentence = sentencesPool.CompletedSentences.poll();
            pollsLeft--;

            if (sentence == null) {
                return passed;
            }

            boolean sentencePassed = false;
            // A negative threshold, used when the XML omits the attribute, turns that check off;
            // for example, score -1 accepts any sentence score.
            if (mSentencesScore < 0 || sentence.Score >= mSentencesScore) {
                if (mSentencesDifficulty < 0 || sentence.Difficulty >= mSentencesDifficulty) {
                    sentencePassed = true;
                } else {
                    SpLog.d("RankSentence", "Did not pass: sentence.Difficulty " + sentence.Difficulty + " while rank " + mSentencesDifficulty);
                }
            } else {
                SpLog.d("RankSentence", "Did not pass: Score " + sentence.Score + " while rank " + mSentencesScore);
            }
            if (sentencePassed) {
                mSentenceRequired--;
                consumed.add(sentence);
            } else {
                sentencesPool.CompletedSentences.add(sentence);
            }
        }
        if (mSentenceRequired <= 0) {
            passed = true;
        }

        // Example: count 3 and a pool of five where two sentences match leaves mSentenceRequired
        // at 1, so both matches return to the queue and nothing is consumed.
        if (passed) {
            for (Sentence consumedSentence : consumed) {
                sentencesPool.ConsumedSentences.add(consumedSentence);
            }
        } else {
            for (Sentence consumedSentence : consumed) {
                sentencesPool.CompletedSentences.add(consumedSentence);
            }
        }
        return passed;
    }
}
