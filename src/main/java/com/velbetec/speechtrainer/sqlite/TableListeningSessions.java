package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table that contains the data of each listening session.
 *
 */
public class TableListeningSessions
{
	public static final String NAME = 	        "ListeningSession";
	
	/**
	 * These column names match TableSpeakingSessions. This table adds the answer and question
	 * counts.
	 */
	public static final String COLUMN_ID =		"SessionId";
	public static final String COLUMN_TIME=   "SessionTime";

	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_UNIT_LEVEL = "UnitLevel";
	public static final String COLUMN_CORRECT_ANSWERS = "Answers";
	public static final String COLUMN_QUESTIONS_DONE = "Questions";
}
