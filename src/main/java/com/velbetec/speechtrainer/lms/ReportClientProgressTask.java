/*
 * Sends each unit type's training sessions recorded since the last successful report to the LMS
 * from an AsyncTask. For every unit type from the branding, it reads the last report time from
 * default SharedPreferences and gets the newer sessions as JSON. It sends them with the current
 * LMS session id, then stores the new report time. A keep-alive token from OriginOfLifeService is
 * held for the whole run and released in finally.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.ProgressReport;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.ScoresStorageManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class ReportClientProgressTask extends AsyncTask<ReportClientProgressTask.ReportInput, Void, Void> {
	private static final String TAG = ReportClientProgressTask.class.getName();
	private static final String LAST_REPORT_TIME_KEY_SUFFIX = "LAST_PROGRESS_REPORT_TIME_KEY";
	/**
	 * For a unit type "A" the key is "A_LAST_PROGRESS_REPORT_TIME_KEY", so each type keeps its own
	 * timestamp.
	 */
	private static String getLastProgressReportTimeKey(String unitType) {
		return unitType + "_" + LAST_REPORT_TIME_KEY_SUFFIX;
	}
	
	public static class ReportInput {
		public final Context AppContext;
		public final LmsConnector Lms;
		public final ScoresStorageManager ScoresManager;

		public ReportInput(Context context, LmsConnector lms, ScoresStorageManager scoresManager) {
			AppContext = context;
			Lms = lms;
			ScoresManager = scoresManager;
		}
	}
	
	@Override
	protected Void doInBackground(ReportInput... params) {
		// Only the first ReportInput is used, and at least one must be passed.
		ReportInput inputData = params[0];
		Object keepAliveKey = OriginOfLifeService.keepMeAlive(inputData.AppContext);
		try {
			final ScoresStorageManager scores = inputData.ScoresManager;
			for (String unitType : TrainerApplication.getBranding().getUnitTypes()) {
				// A failed type is logged and sent again next time; it does not stop the others.
				try {
					reportSessions(unitType, inputData, scores);
				} catch (Exception ex) {
					SpLog.exception(TAG, ex);
				}
			}
		} catch (Exception ex) {
			// Catches failures outside the per-type loop, such as reading the branding's unit
			// types.
			SpLog.exception(TAG, ex);
		} finally {
			OriginOfLifeService.noNeedToKeepMeAlive(inputData.AppContext, keepAliveKey);
		}
		return null;
	}

	protected void reportSessions(String unitType, ReportInput inp,
			ScoresStorageManager scores) throws JSONException, IOException,
			XmlPullParserException, FailedLmsServiceCallException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inp.AppContext);
	    SharedPreferences.Editor prefsEditor = prefs.edit();
		// Defaults to 0 when a type was never reported, so its whole history is requested.
		long lastReportTime = prefs.getLong(getLastProgressReportTimeKey(unitType), 0L);
		// Captured before the sessions are read; it is stored only after the report call returns.
		long reportTime = System.currentTimeMillis();
		JSONArray report = inp.ScoresManager.jsonSessions(unitType, lastReportTime);
		// A null report leaves the stored time unchanged. If the report call throws, the time is
		// not updated, so the same sessions are sent again next run.
		if (report != null) {
			String lmsSessionId = inp.Lms.getUserData().getCurrentLmsSessionId();
			ProgressReport.report(lmsSessionId, report);
			prefsEditor.putLong(getLastProgressReportTimeKey(unitType), reportTime);
			prefsEditor.commit();
		}
	}			
}
