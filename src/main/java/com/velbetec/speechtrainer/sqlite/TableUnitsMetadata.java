/*
 * Holds the table name and column names of the units metadata table as string constants, so every
 * piece of code that builds or queries that table uses one spelling of each name.
 */
package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table that contains the metadata of all the units. 
 *
 */
public class TableUnitsMetadata
{
	/**
	 * NAME is the table's own name; the column called Name is COLUMN_NAME, a separate constant.
	 */
	public static final String NAME = 	        "Units";
	
	public static final String COLUMN_ID = 					"Id";
	public static final String COLUMN_VERSION = 			"Version";
	public static final String COLUMN_NAME = 				"Name";
	public static final String COLUMN_UNIT_POSTER_URL =		"PosterUrl";
	public static final String COLUMN_TYPE = 				"Type";
	public static final String COLUMN_LEVEL = 				"Level";
	public static final String COLUMN_COVERAGE = 			"Coverage";
	public static final String COLUMN_UNIT_SIZE = 			"UnitSize";
	public static final String COLUMN_SORT_ORDER = 			"SortOrder";
	public static final String COLUMN_AVERAGE_SCORE = 		"AverageScore";
	public static final String COLUMN_IS_FREE =				"Free";
}
