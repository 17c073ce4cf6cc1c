/*
 * Base for all unit kinds, bundling shared metadata with flags telling whether coverage and last
 * score apply.
 */
package com.velbetec.speechtrainer.unit;

public abstract class Unit {
	public final UnitMetadata Metadata;

    public final boolean SupportsCoverage;

    public final boolean SupportsLastScore;

    public Unit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore) {
		Metadata = md;
        SupportsCoverage = supportsCoverage;
        SupportsLastScore = supportsLastScore;
    }
}
