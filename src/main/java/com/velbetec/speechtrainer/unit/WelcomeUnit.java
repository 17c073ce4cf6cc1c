package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.WelcomeUnitBuilderAlgorithm;

/**
 * Welcome unit, built from the dialogs of a speaking unit.
 */
public class WelcomeUnit extends SpeakingUnit {

    public static final String TYPE_WELCOME = "Welcome";

    /**
     * The Id of the hard-coded Welcome metadata in UnitsProvider.
     */
    public static final long WELCOME_UNIT_ID = 0;

    public static WelcomeUnitBuilderAlgorithm getWelcomeUnitBuilder(UnitMetadata md){
        return new WelcomeUnitBuilderAlgorithm(md);
    }

    public WelcomeUnit(SpeakingUnit unit){
        // Reuses the source unit's metadata and both dialogs rather than loading its own.
        super(unit.Metadata, false, false,unit.Dialog, unit.BranchedDialog);
    }
}
