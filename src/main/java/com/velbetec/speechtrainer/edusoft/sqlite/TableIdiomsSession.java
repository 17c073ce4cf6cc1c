/*
 * Names of the idiom session table and its columns; rows store only a unit id and a time.
 */
package com.velbetec.speechtrainer.edusoft.sqlite;

class TableIdiomsSession 
{
	public static final String NAME = "IdiomsSession";
	
	public static final String COLUMN_ID = "SessionId";
	public static final String COLUMN_UNIT_ID = "UnitId";
	public static final String COLUMN_TIME = "SessionTime";

}
