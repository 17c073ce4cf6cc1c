/*
 * Table and column names for grammar quiz sessions, used when the table is created, when rows are
 * inserted and when unreported rows are read.
 */
package com.velbetec.speechtrainer.edusoft.sqlite;

class TableGrammarSession
{
	public static final String NAME = "GrammarSession";

	public static final String COLUMN_ID = "SessionId";
	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_QUESTIONS_DONE = "Questions";
	public static final String COLUMN_CORRECT_ANSWERS = "Answers";
	public static final String COLUMN_TIME = "SessionTime";

}
