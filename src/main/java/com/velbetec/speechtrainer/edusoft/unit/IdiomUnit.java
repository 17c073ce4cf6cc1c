/*
 * Idiom unit: an EDOUnit with a listening dialog and no quiz, tracking coverage but not last
 * score; its builder comes from getUnitBuilder.
 */
package com.velbetec.speechtrainer.edusoft.unit;

import com.velbetec.speechtrainer.edusoft.unit.builder.IdiomUnitBuilderAlgorithm;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

public class IdiomUnit extends EDOUnit {

	public static final String UNIT_TYPE_IDIOMS = "Idioms";
	

	// Initialize Idiom unit data items.

	public IdiomUnit(UnitMetadata md, ListeningDialog dialog) {
		// Four-argument form, so the quiz is null.
		super(md, true, false, dialog);
	}
    public static IdiomUnitBuilderAlgorithm getUnitBuilder(UnitMetadata metadata)
    {
        return new IdiomUnitBuilderAlgorithm(metadata);
    }

}
