/*
 * Builds a welcome unit from the same three files as a speaking unit, then wraps the resulting
 * SpeakingUnit in a WelcomeUnit.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.WelcomeUnit;

public class WelcomeUnitBuilderAlgorithm extends SpeakingUnitBuilderAlgorithm {
	public WelcomeUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}

	@Override
	public Object buildObject() throws Exception {
		return new WelcomeUnit((SpeakingUnit)super.buildObject());
	}
}
