package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table that contains the IDs of server messages.
 *
 */
class TableServerMessages
{
	public static final String NAME = 	        "ServerMessages";
	
	/**
	 * The only column. Each row holds one server message ID.
	 */
	public static final String COLUMN_MESSAGE_ID =	"MessageId";
}
