package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table that contains the data of each live session. 
 *
 */
class TableSpeakingSessions
{
	public static final String NAME = 	        "SpeakingSession";
	
	/**
	 * The same four names are used by TableListeningSessions, which adds answer and question
	 * counts.
	 */
	public static final String COLUMN_ID =		"SessionId";
	public static final String COLUMN_TIME=    "SessionTime";
	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_UNIT_LEVEL = "UnitLevel";
}
