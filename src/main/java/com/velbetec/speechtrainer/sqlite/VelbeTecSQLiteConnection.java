/*
 * Persists the trainer's local data in one SQLite database through SQLiteOpenHelper: the single
 * user row (credentials, license, LMS session keys), unit metadata, speaking and listening session
 * results, rank achievements and seen server messages. Every write follows the same order: open a
 * writable database, push a keep-alive key, run a transaction, then end the transaction, close the
 * database and release the key in a finally block. Reads of the user row go through cached fields
 * that are reloaded lazily whenever a write sets mRefreshRequired. Per-unit overall scores are
 * cached in mUnitScoreCache and evicted when a new session or quiz for that unit is stored. Report
 * methods select rows newer than a given time and turn them into JSON arrays.
 */
package com.velbetec.speechtrainer.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.VelbeTecReportException;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.session.UnitOverallScore;
import com.velbetec.speechtrainer.ui.credentials.CredentialsUiActivityBase;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsDataStorage;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;
import com.velbetec.speechtrainer.userdata.ranking.Sentence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle all currently used SQLite related operations
 */
public class VelbeTecSQLiteConnection extends SQLiteOpenHelper implements
		UserDataManager, UnitsDataStorage, ScoresStorageManager, RankingData {

	/**
	 * Key in the default SharedPreferences. setCredentials writes it directly, and
	 * isDefaultCredentials derives it from the stored username the first time it is missing.
	 */
	private static final String USERNAME_IS_DEFAULT_KEY = "USERNAME_IS_DEFAULT_KEY";

	// Metadata table constants
	private static final String TABLE_UNITS_MD = "UnitsMetadata";
	/**
	 * Column names for UnitsMetadata; onCreate spells the same names as literals, so renaming one
	 * here alone would break the queries.
	 */
	private static final String TABLE_UNITS_MD_COLUMN_MD_ID = "Id";
	private static final String TABLE_UNITS_MD_COLUMN_VERSION = "Version";

	// Ranking table
	public static final String TABLE_RANKING = "Ranking";
	/**
	 * The level column name is also used as a column of SessionSentence: setNewAchivement reuses
	 * this constant to mark sentences with the level they were consumed for.
	 */
	public static final String TABLE_RANKING_COLUMN_LEVEL = "RankLevel";
	public static final String TABLE_RANKING_COLUMN_ACHIVED_TIME = "RankAchivedTime";

	/**
	 * Name of the database file that SQLiteOpenHelper opens in the app's database directory.
	 */
	private static final String SQLITE_FILE_NAME = "UserData";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with their stored
	 * version. New installs go through onCreate only, so onCreate must already produce the latest
	 * schema.
	 */
	protected static final int SQL_SCHEMA_VERSION = 8;
	private static final String TAG = "SP_ST Sqlite";
	private final Context mAppContext;
	private final SharedPreferences mAppPrefs;
	/**
	 * True means the cached user-row fields may be stale. Every UserData write sets it, and it
	 * starts true so the first getter loads from the database.
	 */
	private boolean mRefreshRequired = true;
	/**
	 * Version last read by getCurrentMetadataVersion or written by setUnitsMetadata;
	 * setUnitsMetadata does nothing when asked to store this same version again.
	 */
	private String mMdVersion = "";
	/**
	 * Keyed by unit id. addSessionData and addQuizData remove one entry, and clearUserData empties
	 * the whole map.
	 */
	protected final HashMap<Long, UnitOverallScore> mUnitScoreCache = new HashMap<Long, UnitOverallScore>();
	/**
	 * Read once per instance, so debug logging cannot be switched on or off while the object
	 * lives.
	 */
	private final boolean mDEBUG = TrainerApplication.getConfig().DEBUG(); 

	public VelbeTecSQLiteConnection(Context context) {
		// SQLiteOpenHelper does not open the file here; onCreate or onUpgrade runs on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, SQLITE_FILE_NAME, null, SQL_SCHEMA_VERSION);
		mAppContext = context;
		mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		mKeepAliveKeys = new Stack<Object>();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ListeningSession is created with SessionTime already present, so a fresh version-8
		// database never needs the upgrade step that adds that column.
		createUserTable(db);
		// After setUnitsMetadata runs this table holds a single row with Id equal to
		// CURRENT_META_DATA_ID.
		db.execSQL("CREATE TABLE UnitsMetadata (Id INTEGER PRIMARY KEY, Version TEXT);");
		createUnitsTable(db);
		// One row per speaking session. SessionId comes from the Session object rather than being
		// generated, and SessionSentence rows refer to it.
		db.execSQL("CREATE TABLE SpeakingSession "
				+ "(SessionId INTEGER PRIMARY KEY, "
				+ "UnitId INTEGER, "
				+ "UnitLevel INTEGER, "
				+ "SessionTime INTEGER);");
		// RankLevel -1 marks a sentence not yet consumed by a rank achievement;
		// getUnConsumedSentences selects on that value.
		db.execSQL("CREATE TABLE SessionSentence "
				+ "(SentenceId INTEGER PRIMARY KEY, "
				+ "SessionId INTEGER, "
				+ "NodeId INTEGER, "
				+ "Grade INTEGER, "
				+ "RankLevel INTEGER);");
		// RankLevel is the primary key, so storing the same level twice makes the insert in
		// setNewAchivement return -1.
		db.execSQL("CREATE TABLE Ranking "
				+ "(RankLevel INTEGER PRIMARY KEY, "
				+ "RankAchivedTime INTEGER);");
		db.execSQL("CREATE TABLE ListeningSession "
				+ "(SessionId INTEGER PRIMARY KEY, "
				+ "UnitId INTEGER, "
				+ "UnitLevel INTEGER, "
				+ "Questions INTEGER, "
				+ "Answers INTEGER, "
				+ "SessionTime INTEGER);");
		createServerMessagesTable(db);
	}

	/**
	 * Every reader and writer addresses this table through the single row UserId=1. Upgrade step 5
	 * also calls this after dropping the table.
	 */
	protected void createUserTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE UserData (UserId INTEGER PRIMARY KEY, "
				+ "Username TEXT, "
				+ "Password TEXT, "
				+ "LicenseSignature TEXT, "
				+ "LicenseExpirationUtcTime INTEGER, "
				+ "LicensedUnitsCSV TEXT, "
				+ "TrialLicense INTEGER, "
				+ "SessionId TEXT, "
				+ "RemoteResourceKey TEXT, "
				+ "RemoteResourceSignature TEXT);");
	}
	
	/**
	 * Only the presence of a MessageId row matters; hasMessageSeen counts matching rows.
	 */
	protected void createServerMessagesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ServerMessages (MessageId INTEGER PRIMARY KEY);");
	}

	/**
	 * setUnitsMetadata fills the descriptive columns and uses Version to find units to delete.
	 * AverageScore and Coverage are written by the score methods, so dropping and recreating this
	 * table loses stored unit scores.
	 */
	private void createUnitsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Units (Id INTEGER PRIMARY KEY, "
				+ "Name TEXT, "
				+ "Type TEXT, "
				+ "Level TEXT, "
				+ "Version TEXT, "
				+ "Free INTEGER, "
				+ "SortOrder INTEGER, "
				+ "UnitSize INTEGER, "
				+ "PosterUrl TEXT, "
				+ "AverageScore REAL, "
				+ "Coverage REAL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block runs when oldVersion is at or below its threshold and then increments it, so
		// the steps chain. For example, an install at version 5 runs the blocks for 5, 6 and 7,
		// and one at version 2 runs all of them in order.
		SpLog.i(TAG, "Upgrading SQLite schema from %d to %d...", oldVersion, newVersion);
		if (oldVersion <= 2) {
			SpLog.i(TAG, "Upgrading SQLite from version "+ oldVersion + " to version 3");
			SpLog.i(TAG, "Upgrading user-data table...");
			// These updates touch only the row UserId=1; res is the number of rows changed, which
			// is 0 when that row does not exist.
			ContentValues values = new ContentValues();
			values.put("LicenseSignature", "");
			values.put("LicenseExpirationUtcTime", -1);
			values.put("LicensedUnitsCSV", "");
			int res = db.update("UserData", values, "UserId=1", null);
			SpLog.i(TAG, "Upgrading user-data table done with result " + res);
			SpLog.i(TAG, "Upgrading session table...");
			ContentValues values1 = new ContentValues();
			values1.put("SessionId", "");
			values1.put("RemoteResourceKey", "");
			values1.put("RemoteResourceSignature", "");
			res = db.update("UserData", values1, "UserId=1", null);
			SpLog.i(TAG, "Upgrading session table done with result " + res);
			SpLog.i(TAG, "Upgrading meta-data table...");
			ContentValues values2 = new ContentValues();
			values2.put("Version", "0");
			values2.put("Id", 1);
			res = db.update("UnitsMetadata", values2, "Id=1", null);
			SpLog.i(TAG, "Upgrading meta-data table done with result " + res);
			SpLog.i(TAG, "Upgrading units table...");
			// The unit rows are recreated empty; setUnitsMetadata later re-inserts units through
			// its insert fallback.
			db.execSQL("DROP TABLE Units;");
			createUnitsTable(db);
			oldVersion++;
			SpLog.i(TAG, "Done! SQLite is in version " + oldVersion);
		}
		if (oldVersion <= 3) {
			SpLog.i(TAG, "Creating Server Messages table...");
			createServerMessagesTable(db);
			oldVersion++;
		}
		if (oldVersion <= 4) {
			SpLog.i(TAG, "Upgrading units table...");
			db.execSQL("DROP TABLE Units;");
			createUnitsTable(db);
			oldVersion++;
		}
		if (oldVersion <= 5) {
			SpLog.i(TAG, "Upgrading user table...");
			// Dropping the table discards stored credentials, license and LMS data. Getters return
			// null until setCredentials inserts a new row.
			db.execSQL("DROP TABLE UserData;");
			createUserTable(db);
			oldVersion++;
		}
		if (oldVersion <= 6) {
			SpLog.i(TAG, "Upgrading listening table...");
			// Existing listening rows get the upgrade time as their SessionTime, so a later report
			// with an earlier time includes all of them.
			db.execSQL("ALTER TABLE ListeningSession ADD COLUMN SessionTime INTEGER;");
			db.execSQL("UPDATE ListeningSession SET SessionTime="
					+ System.currentTimeMillis() + ";");
			oldVersion++;
		}
		// Schema 8 needs no change for databases that reach this point, and as the last step it
		// leaves oldVersion as it is.
		if (oldVersion <= 7) {
			SpLog.i(TAG, "Upgrading to schema 8...");
			// do nothing....
		}
	}
	
	/**
	 * Keys returned by keepMeAlive, stacked in LIFO order so releaseMe hands back the most recent
	 * one. Every public caller of the pair is synchronized on this object.
	 */
	private Stack<Object> mKeepAliveKeys;
	
	/**
	 * Call this method after a DB operation guarded by {@link #keepMeAlive()}.
	 * Should always be coupled with {@link #keepMeAlive()}
	 */
	protected void releaseMe() {
        try {
            // Popping an empty stack throws EmptyStackException. It is caught and logged, so an
            // extra releaseMe call does not fail the finally block it runs in.
            Object key = mKeepAliveKeys.pop();
            OriginOfLifeService.noNeedToKeepMeAlive(mAppContext, key);
        } catch (EmptyStackException e) {
            SpLog.w(TAG, "No key to release from keepalive!", e);
        }
	}
	
	/**
	 * Call this method before any DB operation that might cause a problem to the device.
	 * You shoud make sure this method is successfully coupled with {@link #releaseMe()} 
	 */
	protected void keepMeAlive() {
		// Each writer calls this after getWritableDatabase succeeds and calls releaseMe in
		// finally, so if opening the database throws, no key is pushed and none is popped.
		mKeepAliveKeys.push(OriginOfLifeService.keepMeAlive(mAppContext));
	}
	
	private synchronized void refreshDataMembers() {
		// When the flag is false the cached fields are returned unchanged. When no UserData row
		// exists, moveToFirst fails and the flag stays true: every getter re-queries and sees the
		// reset values (null, -1 expiration, trial true).
		if (mRefreshRequired) { // Refresh only once
			mUsername = null;
			mPassword = null;
			mLicenseSignature = null;
			mLicenseExpirationUtcTime = -1;
			mTrialLicense = true;
			mLicensedUnits = null;
			mSessionId = null;
			mRemoteResourceKey = null;
			mRemoteResourceSignature = null;
			SQLiteDatabase db = getReadableDatabase();
			try {
				Cursor c = db.query("UserData", new String[] { "UserId",
						"Username", "Password", "LicenseSignature",
						"LicenseExpirationUtcTime", "LicensedUnitsCSV", "SessionId",
						"RemoteResourceKey", "RemoteResourceSignature", "TrialLicense" }, "UserId=1", null,
						null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						// Indexes follow the projection above, not the table layout; TrialLicense
						// is last at index 9.
						mUsername = c.getString(1);
						mPassword = c.getString(2);
						mLicenseSignature = c.getString(3);
						mLicenseExpirationUtcTime = c.getLong(4);
						mLicensedUnits = breakCSV(c.getString(5));
						mSessionId = c.getString(6);
						mRemoteResourceKey = c.getString(7);
						mRemoteResourceSignature = c.getString(8);
						mTrialLicense = (c.getInt(9) > 0);
						mRefreshRequired = false;
					}
					c.close();
				}
			} finally {
				// Each method opens and closes its own database handle, so no open handle is kept
				// between calls.
				db.close();
			}
		}
	}

	// Licensed units
	private Set<Long> mLicensedUnits;

	@Override
	public synchronized Set<Long> getLicensedUnits() {
		refreshDataMembers();
		return mLicensedUnits;
	}

	/**
	 * Turns the stored CSV into ids. For example, "3,,7" gives {3, 7}; null or "" gives an empty
	 * set. A non-numeric entry throws NumberFormatException from Long.parseLong.
	 */
	private HashSet<Long> breakCSV(String unitsCsv) {
		HashSet<Long> ids = new HashSet<Long>();
		if (!TextUtils.isEmpty(unitsCsv)) {
			String[] splitedUnitsCsv = unitsCsv.split(",");
			for (String aUnit : splitedUnitsCsv) {
				if (!TextUtils.isEmpty(aUnit)) {
					ids.add(Long.parseLong(aUnit));
				}
			}
		}
		return ids;
	} 

	// LMS session data
	private String mSessionId;
	private String mRemoteResourceKey;
	private String mRemoteResourceSignature;

	@Override
	public synchronized String getSipAuthenticationKey() {
		refreshDataMembers();
		return mRemoteResourceKey;
	}

	@Override
	public synchronized String getSipAuthenticationSig() {
		refreshDataMembers();
		return mRemoteResourceSignature;
	}

	public synchronized void setNewLmsSessionData(String sessionid,
			String remoteResourceKey, String remoteResourceSignature) {
		// An empty id is rejected here; clearLmsSessionData reaches the shared writer directly so
		// it can store empty strings.
		if (TextUtils.isEmpty(sessionid))
			throw new IllegalArgumentException("sessionid can not be empty!");
		actualSetLmsSessionData(sessionid, remoteResourceKey,
				remoteResourceSignature);
	}

	public synchronized void clearLmsSessionData() {
		actualSetLmsSessionData("", "", "");
	}
	
	private void actualSetLmsSessionData(String sessionid,
			String remoteResourceKey, String remoteResourceSignature) {
		// Set before the write, so even a failed or rolled-back update forces the next getter to
		// re-read the row.
		mRefreshRequired = true;
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("SessionId", sessionid);
			values.put("RemoteResourceKey", remoteResourceKey);
			values.put("RemoteResourceSignature", remoteResourceSignature);
			// Update only, with no insert fallback. Without a UserData row, res is 0, the
			// transaction is not marked successful and endTransaction rolls it back.
			int res = db.update("UserData", values, "UserId=1", null);
			if (res <= 0) {
				SpLog.e(TAG, "Unable to update user data into SQLite. Result:"
						+ res);
			} else {
				if (mDEBUG)
					SpLog.d(TAG, "Updated user data. Rows count: " + res);
				db.setTransactionSuccessful();
			}
		} finally {
			// endTransaction commits only if setTransactionSuccessful was called; otherwise the
			// changes are rolled back.
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}

	@Override
	public synchronized String getCurrentLmsSessionId() {
		refreshDataMembers();
		if (mDEBUG)
			SpLog.d(TAG, "Using LMS Session ID " + mSessionId + ".");
		return mSessionId;
	}

	// LICENSE

	private String mLicenseSignature;
	private long mLicenseExpirationUtcTime;
	private boolean mTrialLicense;

	public synchronized void setLicenseData(String signature,
			long expirationUtcTime, long[] licensedUnits, boolean isTrialLicense) {
		if (TextUtils.isEmpty(signature))
			throw new IllegalArgumentException("data can not be empty!");
		actualSetLicenseData(signature, expirationUtcTime, licensedUnits, isTrialLicense);
	}

	@Override
	public synchronized void clearLicenseData() {
		// Clearing stores an empty signature, expiration -1, no units and trial true. With -1,
		// isLicenseExpired reports true.
		actualSetLicenseData("", -1, new long[0], true);
	}

	private void actualSetLicenseData(String signature,
			long expirationUtcTime, long[] licensedUnits, boolean isTrialLicense) {
		mRefreshRequired = true;
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("LicenseSignature", signature);
			values.put("LicenseExpirationUtcTime", expirationUtcTime);
			values.put("TrialLicense", isTrialLicense ? 1 : 0);
			// Builds the CSV with a trailing comma that is then removed. For example, {4, 9} gives
			// "4,9," and then "4,9"; an empty array leaves "".
			StringBuilder unitsCSV = new StringBuilder();
			for (long unit : licensedUnits) {
				unitsCSV.append(unit).append(',');
			}
			if (unitsCSV.length() > 0)
				unitsCSV.deleteCharAt(unitsCSV.length() - 1);
			values.put("LicensedUnitsCSV", unitsCSV.toString());
			int res = db.update("UserData", values, "UserId=1", null);
			// Only a negative count skips the commit. A count of 0, which happens when no UserData
			// row exists, still commits and changes nothing.
			if (res < 0) {
				SpLog.e(TAG, "Unable to update user data into SQLite. Result:"
						+ res);
			} else {
				if (mDEBUG)
					SpLog.d(TAG, "Updated user data. Rows count: " + res);
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}

	@Override
	public synchronized String getLicenseSignature() {
		refreshDataMembers();
		return mLicenseSignature;
	}

	@Override
	public synchronized long getLicenseExpirationUtcTime() {
		refreshDataMembers();
		return mLicenseExpirationUtcTime;
	}
	
	@Override
	public synchronized boolean isTrialLicense() {
		refreshDataMembers();
		return mTrialLicense;
	}

	/**
	 * The comparison is strict, so a license expiring exactly at the current millisecond is not
	 * yet expired.
	 */
	private static boolean timePassed(long utcTime) {
		final long currentUtcTime = TrainerApplication
				.getCurrentUtcTimeInMillis();
		return currentUtcTime > utcTime;
	}

	@Override
	public boolean isLicenseExpired() {
		refreshDataMembers();
		return timePassed(getLicenseExpirationUtcTime());
	}

	// USERNAMEPASSWORD

	private String mPassword;
	private String mUsername;

	@Override
	public synchronized String getUsername() {
		refreshDataMembers();
		return mUsername;
	}

	@Override
	public synchronized String getPassword() {
		refreshDataMembers();
		return mPassword;
	}

	@Override
	public synchronized void setCredentials(String username, String password, boolean isDefaultCreds) {
		if (TextUtils.isEmpty(username))
			throw new IllegalArgumentException("username can not be empty!");
		if (TextUtils.isEmpty(password))
			throw new IllegalArgumentException("password can not be empty!");
		// Tries to update row 1 and inserts it if missing. UserId 1 is put into the values so the
		// inserted row is the one every other query reads.
		mRefreshRequired = true;
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("Username", username);
			values.put("Password", password);
			values.put("UserId", 1);
			int res = db.update("UserData", values, "UserId=1", null);
			if (res <= 0) {
				if (mDEBUG)
					SpLog.w(TAG, "Unable to update user data into SQLite. Result:"
						+ res + ". Will try to insert user data...");
				final long newId = db.insert("UserData", null, values);
				if (newId < 0) {
					SpLog.e(TAG,
							"Unable to insert new user data into SQLite. Result:"
									+ newId);
					// Returning inside try still runs finally. The transaction ends without being
					// marked successful, so nothing is stored, and the preference is not written.
					return;
				} else {
					if (mDEBUG)
						SpLog.d(TAG, "Inserted new user data. Id: " + newId);
				}
			} else {
				if (mDEBUG)
					SpLog.d(TAG, "Updated user data. Rows count: " + res);
			}
			db.setTransactionSuccessful();
			// The preference is written only after the row write succeeded. commit() writes
			// synchronously and is separate from the SQLite transaction.
			SharedPreferences.Editor e = mAppPrefs.edit();
			e.putBoolean(USERNAME_IS_DEFAULT_KEY, isDefaultCreds);
			e.commit();
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}
	
	@Override
	public synchronized boolean isDefaultCredentials() {
		// Only derived when the key is missing, for example on data stored before the key existed.
		// After that the stored flag is returned. For example, an empty username gives isReal
		// false, which is stored as default true.
		if (!mAppPrefs.contains(USERNAME_IS_DEFAULT_KEY)) {
			SharedPreferences.Editor e = mAppPrefs.edit();
			final String username = getUsername();
			boolean isReal = !TextUtils.isEmpty(username) && CredentialsUiActivityBase.checkUserNameValidity(username);
			e.putBoolean(USERNAME_IS_DEFAULT_KEY, !isReal);
			e.commit();
		}
		return mAppPrefs.getBoolean(USERNAME_IS_DEFAULT_KEY, true);
	}
	
	@Override
	public synchronized String getUserDataSummary() {
		try {
			// The getters are synchronized on the same object, so calling them here re-enters the
			// lock. Any exception is turned into a text summary instead of propagating.
			return "\nUser info summary:\n" + "Username: "
					+ getUsername() + '\n' + "Locale: "
					+ Locale.getDefault().getDisplayName() + '\n'
					+ "License type: " + (isTrialLicense() ? "Trial" : "Purchased") + '\n'
					+ "License expiration: "
					+ new Date(getLicenseExpirationUtcTime());
		} catch (Exception e) {
			return "\nNo user data available:\n" + e.getMessage();
		}
	}

	@Override
	public synchronized void clearUserData() {
		// Deletes every UserData row and empties the score cache. The transaction is marked
		// successful even when the count is negative, so the delete is not rolled back for that
		// reason.
		mRefreshRequired = true;
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			final int rows = db.delete("UserData", null, null);
			mUnitScoreCache.clear();
			if (rows < 0) {
				SpLog.w(TAG, "Unable to delete user data from SQLite. Result:"
						+ rows);
			} else {
				if (mDEBUG)
					SpLog.d(TAG, "Deleted user data. Rows count: " + rows);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}

	// METADATA
	private static final int CURRENT_META_DATA_ID = 1;
	@Override
	public synchronized String getCurrentMetadataVersion() {
		// Reads the first row of UnitsMetadata without a filter. If no row exists or the version
		// is empty, "0" is returned, and the result is remembered in mMdVersion.
		SQLiteDatabase db = getReadableDatabase();
		String version = "0";
		try {
			Cursor c = db.query(TABLE_UNITS_MD, new String[] {
					TABLE_UNITS_MD_COLUMN_MD_ID, TABLE_UNITS_MD_COLUMN_VERSION },
					null, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst() && !c.isAfterLast()) {
					version = c.getString(1);
				}
				c.close();
			}
		} finally {
			db.close();
		}
		if (TextUtils.isEmpty(version))
			version = "0";
		mMdVersion = version;
		return version;
	}

	@Override
	public synchronized UnitMetadata[] getAllUnitsMetadata() {
		ArrayList<UnitMetadata> allMd = new ArrayList<UnitMetadata>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			// Returns every stored unit in the order the query yields it; indexes below follow
			// this projection.
			Cursor c = db.query("Units", new String[] { "Id",
					"Level", "Name", "Type", "UnitSize", "Free", "SortOrder", "PosterUrl" }, null, null,
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						long id = c.getLong(0);
						String level = c.getString(1);
						String name = c.getString(2);
						String type = c.getString(3);
						int size = c.getInt(4);
						boolean isFree = (c.getInt(5) > 0);
						int sortOrder = c.getInt(6);
						String posterUrl = c.getString(7);
						UnitMetadata md = new UnitMetadata(id, name,
								posterUrl, type, level, size, isFree, sortOrder);
						allMd.add(md);
						c.moveToNext();
					}
				}
				c.close();
			}
		} finally {
			db.close();
		}
		return allMd.toArray(new UnitMetadata[0]);
	}

	public synchronized void setUnitsMetadata(String version, UnitMetadata[] units) {
		// Skips all work when the version equals the last one seen. A null version throws
		// NullPointerException here.
		if (!version.equals(mMdVersion)) {
			SQLiteDatabase db = getWritableDatabase();
			keepMeAlive();
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put(TABLE_UNITS_MD_COLUMN_VERSION, version);
				values.put(TABLE_UNITS_MD_COLUMN_MD_ID, CURRENT_META_DATA_ID);
				// Update-then-insert keeps a single metadata row with Id 1.
				int res = db.update(TABLE_UNITS_MD, values, TABLE_UNITS_MD_COLUMN_MD_ID + "=" + CURRENT_META_DATA_ID, null);
				if (res <= 0) {
					if (mDEBUG)
						SpLog.w(TAG, "Unable to update metadata version into SQLite. Result:"
							+ res + ". Will try to insert data...");
					final long newId = db.insert(TABLE_UNITS_MD, null, values);
					if (newId < 0) {
						SpLog.w(
								TAG,
								"Unable to insert new metadata version into SQLite. Result:"
										+ newId);
					} else {
						if (mDEBUG)
							SpLog.d(TAG, "Inserted new metadata version. Id: " + newId);
					}
				} else {
					if (mDEBUG)
						SpLog.d(TAG, "Updated metadata version. Rows count: " + res);
				}
				if (units != null) {
					for (UnitMetadata md : units) {
						ContentValues unitValues = new ContentValues();
						unitValues.put("Name", md.Name);
						unitValues.put("Type", md.Type);
						unitValues.put("PosterUrl", md.PosterImageUrl);
						unitValues.put("Level", md.LevelText);
						unitValues.put("Version", version);
						unitValues.put("Free", md.Free ? 1 : 0);
						unitValues.put("SortOrder", md.SortOrder);
						unitValues.put("UnitSize", md.UnitSize);
						// An existing unit keeps its AverageScore and Coverage because they are
						// not in these values. A new unit is inserted with AverageScore -1 and no
						// Coverage value.
						int unitRes = db.update("Units", unitValues, "Id=" + md.Id, null);
						if (unitRes <= 0) {
							if (mDEBUG)
								SpLog.w(TAG, "Unable to update unit metadata into SQLite. Result:"
								+ unitRes + ". Will try to insert data...");
							unitValues.put("Id", md.Id);
							unitValues.put("AverageScore", -1);
							final long newId = db.insert("Units", null, unitValues);
							if (newId < 0) {
								SpLog.w(
										TAG,
										"Unable to insert new unit metadata into SQLite. Result:"
												+ newId);
							} else {
								if (mDEBUG)
									SpLog.d(TAG, "Inserted new unit metadata. Id: "
										+ newId);
							}
						} else {
							if (mDEBUG)
								SpLog.d(TAG, "Updated unit " + md.Id + " metadata. Rows count: " + unitRes);
						}
					}
					if (mDEBUG)
						SpLog.d(TAG, "Looking for redandant units in units table...");
					// Every unit written above now carries the new Version, so rows matching a
					// different version are units absent from the given list and get deleted. The
					// comparison is SQL LIKE with the version as the pattern. When units is null,
					// only the metadata version is written and nothing is deleted.
					Cursor unitsToDelete = db.query("Units", new String[] { "Id" },
							"Version NOT LIKE ?", new String[] { version }, null,
							null, null, null);
					if (unitsToDelete != null) {
						if (unitsToDelete.moveToFirst()) {
							while (!unitsToDelete.isAfterLast()) {
								final long unitIdToDelete = unitsToDelete
										.getLong(0);
								if (mDEBUG)
									SpLog.d(TAG, "Will delete unit " + unitIdToDelete);
								db.delete("Units", "Id=" + unitIdToDelete, null);
								unitsToDelete.moveToNext();
							}
						}
						unitsToDelete.close();
					}
				}
				db.setTransactionSuccessful();
				// Remembered only after the transaction is marked successful.
				mMdVersion = version;
			} catch (SQLiteException e) {
				// Only SQLiteException is wrapped; the finally block still rolls back, closes the
				// database and releases the key.
				throw new VelbeTecReportException("Consider re-installing the application.", e);
			} finally {
				db.endTransaction();
				db.close();
				releaseMe();
			}
		}
	}

	// DIALOG Scores

	@Override
	public synchronized void addSessionData(Session session) {
		// Evicted first, so the next getUnitOverallScore reads from the database even if this
		// write fails.
		mUnitScoreCache.remove(session.SessionUnit.Metadata.Id);
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("SessionId", session.SessionId);
			values.put("UnitId", session.SessionUnit.Metadata.Id);
			values.put("UnitLevel", session.SessionUnit.Metadata.Level);
			values.put("SessionTime", System.currentTimeMillis());
			// SessionId is the primary key, so storing the same session twice fails here and
			// nothing else is written.
			final long res = db.insert("SpeakingSession", null, values);
			if (res < 0) {
				SpLog.w(TAG, "Unable to insert session data into SQLite. Result:" + res);
			} else {
				SpLog.d(TAG, "Inserted session " + session.SessionId
						+ " with score " + session.getSessionGrade()
						+ " of unit " + session.SessionUnit.Metadata.Id
						+ " into SQLite. Id:" + res);
				for (UserDialogNodeScores score : session.getUserBranch()) {
					ContentValues scoreValues = new ContentValues();
					scoreValues.put("SessionId", session.SessionId);
					scoreValues.put("NodeId", score.UserNode.NodeId);
					scoreValues.put("Grade", score.SentenceScore);
					// Starts unconsumed; setNewAchivement later replaces the -1 with a rank level.
					scoreValues.put("RankLevel", -1);
					final long sentenceRes = db.insert("SessionSentence", null, scoreValues);
					if (sentenceRes < 0) {
						SpLog.e(TAG, "Unable to insert session data into SQLite. Result:" + sentenceRes);
						// Returning inside try rolls back the whole session, including the session
						// row inserted above.
						return;
					} 
					if (mDEBUG)
						SpLog.d(TAG, "Inserted node " + score.UserNode.NodeId
							+ " with score " + score.SentenceScore
							+ " into SQLite. Id:" + sentenceRes);
				}
				// Both values are computed after the sentence inserts. The coverage query runs on
				// the same handle inside the transaction, so it already counts the new sentences.
				final float unitScore = getUnitLastScore(session);
				final float unitCoverage = getUnitCoverageScore(session, db);
				// A session without sentences gives -1 and an all-zero session gives 0. In both
				// cases the Units row is left unchanged.
				if (unitScore > 0) {
					ContentValues unitScoreValues = new ContentValues();
					unitScoreValues.put("AverageScore", unitScore);
					unitScoreValues.put("Coverage", unitCoverage);
					final long averageScoreRes = db.update("Units", unitScoreValues, "Id=" + session.SessionUnit.Metadata.Id, null);
					if (averageScoreRes < 0) {
						SpLog.w(
								TAG,
								"Unable to update unit average score data into SQLite. Result:"
										+ averageScoreRes);
						// Returning here rolls back the session and sentence rows too.
						return;
					} else {
						SpLog.d(
								TAG,
								"Updated unit's score "
										+ unitScore
										+ " and coverage "
										+ unitCoverage
										+ " for unit "
										+ session.SessionUnit.Metadata.Id
										+ " into SQLite. Id:"
										+ averageScoreRes);
					}
				}
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}
	
	/**
	 * Coverage is the number of distinct nodes with a positive grade divided by the number of user
	 * options in the dialog tree. For example, 3 nodes over 6 options gives 0.5. The result stays 0
	 * when the tree has no options.
	 */
	private float getUnitCoverageScore(Session session, SQLiteDatabase db) {
		float coverage = 0f;
		SpeakingUnit unit = session.SessionUnit;
		final UnitMetadata md = unit.Metadata;
		final Cursor nodes = getDistinctNodesCursorForUnit(db, md);
		if (nodes != null) {
			final float doneNodes;
			final float possibleNodesCount; 
			try {
				// The cursor has a row per (node, grade); a node said with several grades counts once.
				final HashSet<Integer> doneNodeIds = new HashSet<Integer>();
				while (nodes.moveToNext())
					doneNodeIds.add(nodes.getInt(0));
				doneNodes = doneNodeIds.size();
				SpLog.d(TAG, "Have %g distinct nodes for unit %d", doneNodes, md.Id);
				// Recomputed from the unit's dialog tree each time, not stored.
				possibleNodesCount = countPossibleNodesCount(unit.BranchedDialog.RootDeviceSideNode);
			} finally {
				nodes.close();
			}
			if (possibleNodesCount > 0)
				coverage = doneNodes / possibleNodesCount;
		}
		return coverage;
	}

	/**
	 * Returns the distinct node ids with their positive grades recorded in the
	 * speaking sessions of the given unit.
	 */
	private Cursor getDistinctNodesCursorForUnit(SQLiteDatabase db, final UnitMetadata md) {
		// Joins sentences to this unit's speaking sessions and keeps only positive grades.
		// DISTINCT applies to (NodeId, Grade) pairs, so a node graded 2 once and 3 once yields two
		// rows.
		final String query = "SELECT DISTINCT SessionSentence.NodeId,SessionSentence.Grade FROM SessionSentence INNER JOIN SpeakingSession ON SessionSentence.SessionId=SpeakingSession.SessionId WHERE UnitId="
				+ md.Id + " AND Grade>0";
		SpLog.d(TAG, "Will use query: " + query );
		return db.rawQuery(query, null);
	}

	/**
	 * Counts user options over the whole tree below this device node. For example, a root with two
	 * options, where the first leads to a node with three options and the second leads to null,
	 * gives 2 + 3 = 5. An option reached through two paths is counted on each path.
	 */
	private int countPossibleNodesCount(DialogNodeDeviceSide deviceNode) {
		int count;
		if (deviceNode == null 
				|| deviceNode.UserOptions == null
				|| deviceNode.UserOptions.length == 0)
			count = 0;
		else {
			count = deviceNode.UserOptions.length;
			for (DialogNodeUserSide option : deviceNode.UserOptions) {
				count += countPossibleNodesCount(option.NextDeviceSide);
			}
		}			
		return count;
	}

	/**
	 * Plain mean of the sentence scores: 3, 2 and 1 give 2.0. An empty branch gives -1, which
	 * addSessionData treats as "no score".
	 */
	private float getUnitLastScore(Session session) {
		int totalSentences = 0;
		int totalSentencesGrade = 0;
		for (UserDialogNodeScores score : session.getUserBranch()) {
			++totalSentences;
			totalSentencesGrade += score.SentenceScore;
		}
		return totalSentences < 1 ? -1f : ((float)totalSentencesGrade)
				/ totalSentences;
	}

	@Override
	public synchronized List<Long> getDialogScoredUnitIds() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			final ArrayList<Long> list = new ArrayList<Long>();
			// Grouping by UnitId yields one row per unit that has at least one speaking session.
			Cursor c = db.query("SpeakingSession", new String[] { "UnitId" },
					null, null, "UnitId", null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						long unitId = c.getLong(0);
						list.add(unitId);
						c.moveToNext();
					}
				}
				c.close();
			}
			return list;
		} finally {
			db.close();
		}
	}
	
	@Override
	public synchronized List<SessionGrades> getSessionsForDialogUnit(long unitId) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			final ArrayList<SessionGrades> sessionsList = new ArrayList<SessionGrades>();
			final Cursor sessionsCursor = db.query("SpeakingSession",
					new String[] { "SessionId", "SessionTime" }, 
					"UnitId = " + unitId, null, null, null, null);
			if (sessionsCursor != null) {
				if (sessionsCursor.moveToFirst()) {
					while(!sessionsCursor.isAfterLast()) {
						final long sessionId = sessionsCursor.getLong(0);
						final long sessionTime = sessionsCursor.getLong(1);
						final Cursor sentencesCursor = db.query("SessionSentence",
								new String[] { "SentenceId", "NodeId", "Grade" }, 
								"SessionId = " + sessionId, null, null, null, null);
						if (sentencesCursor.moveToFirst()) {
							final ArrayList<Integer> sentenceIds = new ArrayList<Integer>();
							final ArrayList<Integer> nodeIds = new ArrayList<Integer>();
							final ArrayList<Integer> grades = new ArrayList<Integer>();
							while (!sentencesCursor.isAfterLast()) {
								int sentenceId = sentencesCursor.getInt(0);
								int nodeId = sentencesCursor.getInt(1);
								int sentenceGrade = sentencesCursor.getInt(2);
								sentenceIds.add(sentenceId);
								nodeIds.add(nodeId);
								grades.add(sentenceGrade);
								sentencesCursor.moveToNext();
							}
							final SessionGrades sessionGrades = new SessionGrades(sessionId, unitId, sessionTime, sentenceIds, nodeIds, grades);
							sessionsList.add(sessionGrades);
						}
						sentencesCursor.close();
						sessionsCursor.moveToNext();
					}
				}
				sessionsCursor.close();
			}
			return sessionsList;
		} finally {
			db.close();
		}
	}

	// RANKING

	@Override
	public synchronized int getCurrentRank() {
		final SQLiteDatabase db = getReadableDatabase();
		try {
			// Returns the highest stored RankLevel, or -1 when the Ranking table is empty.
			int rankId = -1;
			final Cursor ranksCursor = db.query(TABLE_RANKING,
					new String[] { TABLE_RANKING_COLUMN_LEVEL },
					null, null, null, null, null);
			if (ranksCursor != null && ranksCursor.moveToFirst()) {
				while (!ranksCursor.isAfterLast()) {
					int newId = ranksCursor.getInt(0);
					if (newId > rankId)
						rankId = newId;
					ranksCursor.moveToNext();
				}
			}
			ranksCursor.close();
			return rankId;

		} finally {
			db.close();
		}
	}

	@Override
	public synchronized void setNewAchivement(int rankLevel, Collection<Sentence> consumedSentences) {
		final SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(TABLE_RANKING_COLUMN_LEVEL, rankLevel);
			values.put(TABLE_RANKING_COLUMN_ACHIVED_TIME, System.currentTimeMillis());
			// If this insert fails, for example because the level already exists, no sentence is
			// marked and nothing is committed.
			final long res = db.insert(TABLE_RANKING, null, values);

			if (res < 0) {
				SpLog.w(TAG, "Unable to insert rank achivement into SQLite. Result:" + res);
			} else {
				if (mDEBUG)
					SpLog.d(TAG, "Inserted new achivement! Row ID: " + res);
				for (Sentence setnence : consumedSentences) {
					final ContentValues valuesSentence = new ContentValues();
					// Marks each consumed sentence with the new level so getUnConsumedSentences no
					// longer returns it. A failed update is only logged and the rest still
					// commits.
					valuesSentence.put(TABLE_RANKING_COLUMN_LEVEL, rankLevel);
					final long sentenceRes = db.update("SessionSentence", valuesSentence, "SentenceId="+setnence.SentenceId, null);
					if (sentenceRes < 0) {
						SpLog.e(TAG, "Unable to insert sentence into achivements list. Result:" + sentenceRes);
					}
				}
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}

	@Override
	public synchronized HashSet<Integer> getUnConsumedSentences() {
		final SQLiteDatabase db = getReadableDatabase();
		Cursor sentencesCursor = null;
		try {
			// Ids of sentences whose RankLevel is still -1.
			sentencesCursor = db.query("SessionSentence",
							new String[] {"SentenceId"}, "RankLevel=-1",
							null, null, null, null);
			final HashSet<Integer> sentences = new HashSet<Integer>();
			if (sentencesCursor != null) {
				if (sentencesCursor.moveToFirst()) {
					while (!sentencesCursor.isAfterLast()) {
						int id = sentencesCursor.getInt(0);
						if (mDEBUG)
							SpLog.d(TAG, "Sentence " + id);
						sentences.add(id);
						sentencesCursor.moveToNext();
					}
				}
			}
			return sentences;
		} finally {
			if (null != sentencesCursor) sentencesCursor.close();
			db.close();
		}
	}

	// Units scores
	
	@Override
	public synchronized void addQuizData(UnitMetadata md, QuizGrades score) {
		// Evicted before writing, so the overall score is re-read on next request.
		mUnitScoreCache.remove(md.Id);
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("UnitId", md.Id);
			values.put("UnitLevel", md.Level);
			values.put("Questions", score.TotalQuestions);
			values.put("Answers", score.CorrectAnswers);
			values.put("SessionTime", System.currentTimeMillis());
			final long res = db.insert("ListeningSession", null, values);
			if (res < 0) {
				SpLog.e(TAG, "Unable to insert listening session data into SQLite. Result:" + res);
				// Returning inside try rolls back the transaction.
				return;
			} else {
				SpLog.d(
						TAG,
						"Inserted listening session for unit "
								+ md.Id
								+ " with score " + score.CorrectAnswers
								+ " out of " + score.TotalQuestions
								+ " into SQLite. Id:" + res);
			}
			// Negative when TotalQuestions is 0 or less; the listening row is still committed, but
			// Units is left unchanged.
			final float newUnitScore = getLastUnitScore(score);
			if (newUnitScore >= 0f) {
				ContentValues averageScoreValues = new ContentValues();
				// Stored as three times the correct fraction, for example 7 of 10 gives 2.1, in
				// the same AverageScore column speaking sessions write. Any quiz sets coverage to
				// 1.
				averageScoreValues.put("AverageScore", 3f * newUnitScore);
				averageScoreValues.put("Coverage", 1);
				final long averageScoreRes = db.update("Units", averageScoreValues, "Id=" + md.Id, null);
				if (averageScoreRes < 0) {
					SpLog.w(TAG, "Unable to update unit total score data into SQLite. Result:"+ averageScoreRes);
					return;
				} else {
					if (mDEBUG)
						SpLog.d(
								TAG,
								"Updated unit's total score score with score "
										+ newUnitScore + " of unit " + md.Id
										+ " into SQLite. Id:" + averageScoreRes);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}
	
	protected static float getLastUnitScore(QuizGrades score) {
		// Examples: 0 questions gives -1, -2 correct out of 4 gives 0, and 3 of 4 gives 0.75.
		return score.TotalQuestions <= 0 ? -1f :
			(score.CorrectAnswers < 0 ? 0f : ((float)score.CorrectAnswers
				/ score.TotalQuestions));
	}

	/**
	 * Yields each unit with a quiz row once, however many quizzes were taken. Ids unknown to
	 * UnitsProvider are skipped.
	 */
	@Override
	public synchronized List<UnitMetadata> getScoredQuizUnits() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			ArrayList<UnitMetadata> list = new ArrayList<UnitMetadata>();
			Cursor c = db.query("ListeningSession", new String[] { "UnitId" },
					null, null, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							long unitId = c.getLong(0);
							UnitMetadata md = UnitsProvider.getInstance()
									.getUnitMetadata(unitId);
							// Duplicates are detected with UnitMetadata.equals, and the list check
							// runs once per row.
							if (md != null && !list.contains(md)) {
								list.add(md);
							}
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
			return list;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized QuizGrades getQuizScores(UnitMetadata md) {
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.query("ListeningSession", new String[] {
					"Questions", "Answers" }, "UnitId=" + md.Id, null, null,
					null, null, null);
			if (c != null) {
				try {
					// Sums over all quizzes of the unit. For example, 3 of 5 and 4 of 5 give 10
					// questions with 7 correct. The time field is always 0 here, and a unit with
					// no rows gives 0 of 0.
					int total = 0;
					int correct = 0;
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							total += c.getInt(0);
							correct += c.getInt(1);
							c.moveToNext();
						}
					}
					return new QuizGrades(md.Id, total, correct, 0);
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		// Reached only when the query returned a null cursor.
		return new QuizGrades(md.Id, 0, 0, 0);
	}

	@Override
	public synchronized UnitOverallScore getUnitOverallScore(UnitMetadata md) {
		UnitOverallScore score;
		// A cached entry is returned without touching the database until addSessionData,
		// addQuizData or clearUserData evicts it.
		if (mUnitScoreCache.containsKey(md.Id)) {
			SpLog.d(TAG, "Have a cached UnitOverallScore for unit " + md.Id);
			score = mUnitScoreCache.get(md.Id);
		} else {
			SpLog.d(TAG, "Don't have a cached UnitOverallScore for unit "
					+ md.Id + ". Will create now...");
			SQLiteDatabase db = getReadableDatabase();
			try {
				Cursor c = db.query("Units", new String[] { "AverageScore",
						"Coverage" }, "Id=" + md.Id, null, null, null, null,
						null);
				if (c != null) {
					try {
						// Only a unit with a Units row is cached. For an unknown unit the -1/0
						// fallback below is returned uncached, so the query runs again next time.
						if (c.moveToFirst() && !c.isAfterLast()) {
							final float averageScore = c.getFloat(0);
							final float coverage = c.getFloat(1);
							SpLog.d(TAG, "Found unit overall score of "
									+ averageScore + " coverage " + coverage);
							UnitOverallScoreImpl overall = new UnitOverallScoreImpl(md, averageScore, coverage);
							Cursor nodes = getDistinctNodesCursorForUnit(db, md);
							if (nodes != null) {
								try {
									if (nodes.moveToFirst()) {
										while (!nodes.isAfterLast()) {
											int nodeId = nodes.getInt(0);
											int nodeScore = nodes.getInt(1);
											// When a node has rows with several grades, the later
											// row overwrites the earlier one in the map.
											overall.addNodeScore(nodeId, nodeScore);
											nodes.moveToNext();
										}
									}
								} finally {
									nodes.close();
								}
							}
							mUnitScoreCache.put(md.Id, overall);
							return overall;
						}
					} finally {
						c.close();
					}
				}
			} finally {
				db.close();
			}
			score = new UnitOverallScoreImpl(md, -1f, 0f);
		}
		return score;
	}

	/**
	 * Snapshot of one unit's average score, coverage and per-node positive grades, built from the
	 * database and kept in mUnitScoreCache.
	 */
	private static class UnitOverallScoreImpl implements UnitOverallScore {
		
		private final UnitMetadata mMd;
		private final float mUnitScore;
		private final float mUnitCoverage;
		
		/**
		 * Node id to grade. Filled only during construction in getUnitOverallScore, before the
		 * object is cached.
		 */
		private final HashMap<Integer, Integer> mNodeScoreMap;

		UnitOverallScoreImpl(UnitMetadata md, float unitScore, float unitCoverage) {
			mMd = md;
			mUnitScore = unitScore;
			mUnitCoverage = unitCoverage;
			mNodeScoreMap = new HashMap<Integer, Integer>();
		}
		
		@Override
		public UnitMetadata getUnitMetadata() {
			return mMd;
		}

		@Override
		public float getUnitScore() {
			return mUnitScore;
		}
		
		@Override
		public float getUnitCoverage() {
			return mUnitCoverage;
		}

		public void addNodeScore(int nodeId, int nodeScore) {
			mNodeScoreMap.put(nodeId, nodeScore);
		}

		@Override
		public int getLatestNodeScore(int nodeId) {
			// -1 for a node without a recorded positive grade.
			return mNodeScoreMap.containsKey(nodeId) ? mNodeScoreMap.get(nodeId) : -1;
		}
	}

	@Override
	public synchronized boolean hasMessageSeen(long messageId) {
		final SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.query("ServerMessages", new String[] { "MessageId" },
					"MessageId=" + messageId, null, null, null, null, null);
			if (null == c) {
				return false;
			}
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized void setMessageAsSeen(long messageId) {
		// The existence check opens and closes its own handle before the write, so a seen message
		// is never inserted twice under its primary key.
		if (hasMessageSeen(messageId))
			return;
		SQLiteDatabase db = getWritableDatabase();
		keepMeAlive();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("MessageId", messageId);
			final long res = db.insert("ServerMessages", null, values);
			if (res < 0) {
				SpLog.e(TAG, "Unable to insert server message data into SQLite. Result:" + res);
			} else {
				SpLog.d(TAG, "Inserted server message data " + messageId
						+ " into SQLite. Id:" + res);
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			db.close();
			releaseMe();
		}
	}

	@Override
	public synchronized List<QuizGrades> getUnreportedListeningGrades(long time) {
		return getUnreportedListeningGrades("ListeningSession", time);
	}

	@Override
	public synchronized List<QuizGrades> getUnreportedListeningGrades(String tableName, long time) {
		List<QuizGrades> result = new ArrayList<QuizGrades>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.query(tableName, new String[] { "Questions",
					"Answers", "SessionTime", "UnitId" }, "SessionTime>" + time, null, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							final int total = c.getInt(0);
							final int correct = c.getInt(1);
							final long quizTime = c.getLong(2);
							final long unitId = c.getLong(3);
							result.add(new QuizGrades(unitId, total, correct, quizTime));
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		SpLog.d(TAG, "found %d listening practices to report.", result.size());
		return result;
	}
	
	@Override
	public synchronized List<QuizGrades> getUnreportedGenericSessions(String tableName, long time) {
		List<QuizGrades> result = new ArrayList<QuizGrades>();
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.query(tableName, new String[] { 
					"SessionTime", "UnitId" }, "SessionTime>" + time, null, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							final long quizTime = c.getLong(0);
							final long unitId = c.getLong(1);
							// Generic rows carry no question counts, so both are 0.
							result.add(new QuizGrades(unitId, 0, 0, quizTime));
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		SpLog.d(TAG, "found %d listening practices to report.", result.size());
		return result;
	}

	@Override
	public synchronized List<SessionGrades> getUnreportedSpeakingGrades(long time) {
		List<SessionGrades> result = new ArrayList<SessionGrades>();
		SQLiteDatabase db = getReadableDatabase();
		try{
			Cursor c = db.query("SpeakingSession", new String[] { 
					"SessionId", "UnitId", "SessionTime" }, "SessionTime>" + time, null, null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						while (!c.isAfterLast()) {
							long sessionId = c.getLong(0);
							long unitId = c.getLong(1);
							long sessionTime = c.getLong(2);
							List<Integer> sentenceIds = new ArrayList<Integer>();
							List<Integer> userBranchNodeIds = new ArrayList<Integer>();
							List<Integer> userBranchNodeScores = new ArrayList<Integer>();
							// Unlike getSessionsForDialogUnit, a session with no sentence rows is
							// still returned, with empty lists.
							Cursor sc = db.query("SessionSentence", new String[] {
									"SentenceId", "NodeId", "Grade" }, "SessionId=" + sessionId,
									null, null, null, null);
							if (sc != null) {
								try {
									if (sc.moveToFirst()) {
										while (!sc.isAfterLast()) {
											sentenceIds.add(sc.getInt(0));
											userBranchNodeIds.add(sc.getInt(1));
											userBranchNodeScores.add(sc.getInt(2));
											sc.moveToNext();
										}
									}
								} finally {
									sc.close();
								}
							}
							result.add(new SessionGrades(sessionId, unitId, sessionTime,
									sentenceIds, userBranchNodeIds, userBranchNodeScores));
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} finally {
			db.close();
		}
		SpLog.d(TAG, "found %d speaking sessions to report.", result.size());
		return result;
	}

	@Override
	public List<?> getUnreportedGrades(String unitType, long time) {
		return unitType.equals("Speaking") ? getUnreportedSpeakingGrades(time)
				: unitType.equals("Listening") ? getUnreportedListeningGrades(time)
				: new ArrayList<Object>();
	}

	/**
	 * One object per session with unit id, timestamp, the session id as a string and a branch
	 * array pairing each node id with its grade at the same index.
	 */
	protected JSONArray jsonSpeakSessions(List<SessionGrades> speakings) throws JSONException {
		JSONArray report = new JSONArray();
		for (SessionGrades grade : speakings) {
			JSONObject session = new JSONObject();
			session.put("unit_id", grade.UnitId);
			session.put("timestamp", grade.Time);
			session.put("asr_session_id", Long.toString(grade.SessionId));
			JSONArray branches = new JSONArray();
			for (int i = 0; i < grade.UserBranchNodeIds.length; ++i) {
				JSONObject branch = new JSONObject();
				branch.put("node_id", grade.UserBranchNodeIds[i]);
				branch.put("grade", grade.UserBranchNodeScores[i]);
				branches.put(branch);
			}
			session.put("client_session_branch", branches);
			report.put(session);
		}
		return report;
	}

	/**
	 * Like the listening form but only with unit id and timestamp.
	 */
	protected JSONArray jsonGenericSessions(List<QuizGrades> quizes) throws JSONException {
		JSONArray report = new JSONArray();
		for (QuizGrades grade : quizes) {
			JSONObject session = new JSONObject();
			session.put("unit_id", grade.UnitId);
			session.put("timestamp", grade.Time);
			report.put(session);
		}
		return report;
	}

	protected JSONArray jsonListenSessions(List<QuizGrades> quizes) throws JSONException {
		JSONArray report = new JSONArray();
		for (QuizGrades grade : quizes) {
			JSONObject session = new JSONObject();
			session.put("unit_id", grade.UnitId);
			session.put("timestamp", grade.Time);
			session.put("questions_answered", grade.TotalQuestions);
			session.put("correct_answers", grade.CorrectAnswers);
			report.put(session);
		}
		return report;
	}

	@Override
	public JSONArray jsonSessions(String unitType, long lastReportTime) throws JSONException {
		JSONArray array = null;
		final List<?> sessions = getUnreportedGrades(unitType, lastReportTime);
		if (!sessions.isEmpty()) {
			if (unitType.equals("Speaking"))
				array = jsonSpeakSessions((List<SessionGrades>) sessions);
			else if (unitType.equals("Listening"))
				array = jsonListenSessions((List<QuizGrades>) sessions);
		}
		return array;
	}

}
