/*
 * Grammar unit: an EDOUnit that always carries a quiz and tracks last score but not coverage,
 * while getUnitBuilder supplies the algorithm that downloads and assembles it.
 */
package com.velbetec.speechtrainer.edusoft.unit;

import com.velbetec.speechtrainer.edusoft.unit.builder.GrammarUnitBuilderAlgorithm;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;

public class GrammarUnit extends EDOUnit {
	public static final String UNIT_TYPE_GRAMMAR = "Grammar";
	
	public GrammarUnit(UnitMetadata md, Quiz quiz, ListeningDialog dialog) {
		// Coverage off, last score on.
		super(md, false, true, quiz, dialog);
	}
    public static GrammarUnitBuilderAlgorithm getUnitBuilder(UnitMetadata metadata)
    {
        return new GrammarUnitBuilderAlgorithm(metadata);
    }
}
