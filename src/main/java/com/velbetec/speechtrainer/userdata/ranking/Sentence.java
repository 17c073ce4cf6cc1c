/*
 * Immutable record of one scored sentence and the difficulty it was said at, read by
 * sentence-conditioned ranks; each construction logs its values.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import com.velbetec.common.SpLog;

public class Sentence {
    public final int SentenceId;
    public final int Score;
    public final int Difficulty;

    public Sentence(int sentenceId, int score, int difficulty) {
        SentenceId = sentenceId;
        Score = score;
        Difficulty = difficulty;
        SpLog.d("Sentence", "Score " + Score + " Difficulty "+ Difficulty);
    }
}
