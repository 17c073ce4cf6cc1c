package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.ListeningUnitBuilderAlgorithm;

/**
 * A unit which has a listening dialog and usually includes a quiz.
 */
public class ListeningUnit extends Unit {
	
	/**
	 * Type name for listening units.
	 */
	public static final String TYPE_LISTENING = "Listening";
	
	/** The dialog for this listening unit */
	public final ListeningDialog Dialog;
	
	/** The quiz for the end of this listening unit (i.e. if exists). NULL if no
	 * quiz in this unit */
	public final Quiz Quiz;
	
	/**
	 * Units built this way never support coverage and always support the last score.
	 */
	public ListeningUnit(UnitMetadata md, Quiz quiz, ListeningDialog dialog) {
		this(md, false, true, quiz, dialog);
	}
	protected ListeningUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore,
			Quiz quiz, ListeningDialog dialog) {
		super(md, supportsCoverage, supportsLastScore);
		Quiz = quiz;
		Dialog = dialog;
	}
	
	/**
	 * Returns a new builder on each call.
	 */
	public static ListeningUnitBuilderAlgorithm getListeningUnitBuilder(UnitMetadata md) {
		return new ListeningUnitBuilderAlgorithm(md);
	}

}
