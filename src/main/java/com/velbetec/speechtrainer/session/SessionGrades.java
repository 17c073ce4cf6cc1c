/*
 * Holds one graded session and copies its three lists into new int arrays at construction, so
 * later changes to those lists do not reach it.
 */
package com.velbetec.speechtrainer.session;

import java.util.List;

public class SessionGrades {
	public final long UnitId;
	public final long SessionId;
	public final long Time;
	public final int[] TableColumnSentenceIds;
	public final int[] UserBranchNodeIds;
	public final int[] UserBranchNodeScores;
	
	public SessionGrades(long sessionId, long unitId, long time, List<Integer> tableColumnSentenceIds, List<Integer> userBranchNodeIds, List<Integer> userBranchNodeScores){
		UnitId = unitId;
		SessionId = sessionId;
		Time = time;
		TableColumnSentenceIds = createIntArray(tableColumnSentenceIds);
		UserBranchNodeIds = createIntArray(userBranchNodeIds);
		UserBranchNodeScores = createIntArray(userBranchNodeScores);
	}

	private static int[] createIntArray(List<Integer> values) {
		int ints[] = new int[values.size()];
		for (int i = 0; i < ints.length; ++i) {
			// Each element is unboxed, so a null entry throws NullPointerException.
			ints[i] = values.get(i);
		}
		return ints;
	}
}
