package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table that contains the data of each segment of each session.
 *
 */
class TableSessionSentences
{
	public static final String NAME = 	        "SessionSentence";
	
	/**
	 * Same column name as COLUMN_ID in both session tables, so sentence rows can be matched to
	 * their session.
	 */
	public static final String COLUMN_SESSION_ID =		"SessionId";
	public static final String COLUMN_NODE_ID=   "NodeId";
	public static final String COLUMN_SENTENCE_ID = "SentenceId";
	public static final String COLUMN_SENTENCE_GRADE = "Grade";
	public static final String COLUMN_SENTENCE_RANK_LEVEL_ID = "RankLevel";
}
