/*
 * Sets up EDO-S branding: the splash drawable chosen by application id, the main menu built by
 * EdosMainMenuCommands, and two extra unit types. registerUnitBuilders pairs each of the keys
 * "Grammar" and "Idioms" with a builder algorithm and a flow strategy. The same keys are the
 * filter_type values that EdosMainMenuCommands puts on its catalog commands, so renaming one side
 * alone breaks the link.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.edusoft.ui.unitflow.GrammarUnitFlowStrategy;
import com.velbetec.speechtrainer.edusoft.ui.unitflow.IdiomUnitFlowStrategy;
import com.velbetec.speechtrainer.edusoft.unit.GrammarUnit;
import com.velbetec.speechtrainer.edusoft.unit.IdiomUnit;
import com.velbetec.speechtrainer.main.MainManagersCommandsProvider;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.AlgorithmsFactory;
import com.velbetec.speechtrainer.unit.builders.BuilderAlgorithm;

public class EdosBranding extends Branding {

    @Override
    public int getSplashScreenBackgroundResourceId() {
        // Only the MEDO app id gets its own splash. Every other id, including VelbeTecPlus,
        // uses the default.
        return TrainerApplication.getApplicationDetails().getApplicationId().equals("MEDO")?R.drawable.medo_splash:R.drawable.splash;
    }
	@Override
	public MainManagersCommandsProvider getMainMenuCommands() {
		return new EdosMainMenuCommands();
	}

	@Override
	public void registerUnitBuilders() {
		// The base registrations run first, and the two unit types below are added after them.
		super.registerUnitBuilders();
		// The creator receives each unit's metadata and passes it to IdiomUnit.getUnitBuilder; the
		// Grammar creator below does the same with GrammarUnit.
		AlgorithmsFactory.registerAlgorithm("Idioms",
				new AlgorithmsFactory.BuilderAlgorithmCreator() {

					@Override
					public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
						return IdiomUnit.getUnitBuilder(md);
					}

				});
		AlgorithmsFactory.registerAlgorithm("Grammar",
				new AlgorithmsFactory.BuilderAlgorithmCreator() {

					@Override
					public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
						return GrammarUnit.getUnitBuilder(md);
					}

				});
		// Flow strategies use the same strings as the builders, so one key gives a unit both its
		// builder and its flow.
		UnitFlowStrategyFactory.applyFlowStrategy("Grammar",
				new GrammarUnitFlowStrategy());
        UnitFlowStrategyFactory.applyFlowStrategy("Idioms",
                new IdiomUnitFlowStrategy());

	}
}
