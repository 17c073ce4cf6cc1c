/*
 * Names the quiz file, Quiz.xml, read from the unit's storage folder.
 */
package com.velbetec.speechtrainer.unit.builders;

public class QuizDownloadItem extends ItemToDownload {
	public QuizDownloadItem() {
		super("Quiz.xml");
	}
}
