/*
 * Base unit for edusoft content: passes metadata, coverage and last-score flags, an optional quiz
 * and the dialog to ListeningUnit, and fixes a file URI for the explanation page.
 */
package com.velbetec.speechtrainer.edusoft.unit;

import android.net.Uri;

import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;

public class EDOUnit extends ListeningUnit {
	
	
	public final Uri topicPageLocation;
	
	public EDOUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, ListeningDialog dialog)  {
		// Quiz-less units go through here, and the quiz becomes null.
		this(md, supportsCoverage, supportsLastScore, null, dialog);
	}

    public EDOUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, Quiz quiz, ListeningDialog dialog)  {
        super(md, supportsCoverage, supportsLastScore, quiz, dialog);
        // Same file name that ExplanationDownloadItem fetches.
        topicPageLocation = Uri.fromFile(new File(Metadata.getStoragePath(), "Explanation.htm"));
    }



}
