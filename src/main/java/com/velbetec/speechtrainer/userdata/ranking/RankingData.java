/*
 * Storage the ranking reads and updates: current rank level, unconsumed sentence ids, and
 * recording newly achieved ranks.
 */
package com.velbetec.speechtrainer.userdata.ranking;

import java.util.Collection;
import java.util.HashSet;

public interface RankingData {
    int getCurrentRank();

    HashSet<Integer> getUnConsumedSentences();

    void setNewAchivement(int achievedRankLevel, Collection<Sentence> consumedSentences);
}
