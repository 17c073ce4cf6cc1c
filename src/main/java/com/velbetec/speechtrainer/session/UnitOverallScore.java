/*
 * Read-only view of one unit's overall score, coverage and latest score per dialog node.
 */
package com.velbetec.speechtrainer.session;

import com.velbetec.speechtrainer.unit.UnitMetadata;

public interface UnitOverallScore {
	public UnitMetadata getUnitMetadata();
	public float getUnitScore();
	public float getUnitCoverage();
	public int getLatestNodeScore(int nodeId);
}
