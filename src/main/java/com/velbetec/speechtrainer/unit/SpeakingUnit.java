/*
 * Unit holding a listening dialog and a branched interactive dialog. The public constructor turns
 * on coverage and last-score support, the protected one lets subclasses choose both flags, and a
 * static method hands out a builder for given metadata.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.SpeakingUnitBuilderAlgorithm;

public class SpeakingUnit extends Unit {

    public static final String TYPE_SPEAKING = "Speaking";
	public final ListeningDialog Dialog;
	public final InteractiveDialog BranchedDialog;
	
	
	public SpeakingUnit(UnitMetadata md, ListeningDialog dialog, InteractiveDialog branchedDialog) {
        this(md, true, true, dialog, branchedDialog);
	}
	
	
	protected SpeakingUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, ListeningDialog dialog, InteractiveDialog branchedDialog) {
        super(md, supportsCoverage, supportsLastScore);
		Dialog = dialog;
        BranchedDialog = branchedDialog;
	}


	public static SpeakingUnitBuilderAlgorithm getSpeakingUnitBuilder(UnitMetadata md) {
		return new SpeakingUnitBuilderAlgorithm(md);
	}
}
