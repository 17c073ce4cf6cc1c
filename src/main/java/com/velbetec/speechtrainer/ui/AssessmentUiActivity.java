/*
 * Shows the results screen of a live speaking session. On first creation it stores the session's
 * score data on a background task behind a spinner. On every resume it rebuilds one row per step
 * of the user's branch, colored by score level. Answered rows open the next flow screen for their
 * step, skipped rows are inert, and the screen leaves through setResult and finish with a code
 * that tells the caller where to go next. Session.CurrentLiveSession is read in onCreate, onResume
 * and the share handler.
 */
package com.velbetec.speechtrainer.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.views.SpImageButton;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AssessmentUiActivity extends UiActivityBase {
	private static final String TAG = "SP_ST AssessmentUiActivity";
	public static final int RESULT_CODE_GO_Assessment = getActivity_Go_ResultCode();

	private static final String BUNDLE_KEY_SAVED_SESSION = "SAVED_SESSION";
	
	private ProgressDialog mSpinner;
	
	/**
	 * True once storing of the session scores has started, in this instance or in the one it was
	 * recreated from. It is saved in the state bundle so that recreation does not store the same
	 * data twice.
	 */
	private boolean mStoredSessionData = false;
	
	protected int getThisActivityResultCode() { return RESULT_CODE_GO_Assessment; }
	
	@Override
	protected String getTag() { return TAG; }
	
	@Override
	protected int getContentViewResourceId() { return R.layout.assessment; }
	
	@Override
	protected int getBottomRowViewResourceId() { return R.layout.bottom_row_just_previous; }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(BUNDLE_KEY_SAVED_SESSION, mStoredSessionData);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// False on a fresh start, when there is no saved state.
		mStoredSessionData = savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_SAVED_SESSION);
		
		Session session = Session.CurrentLiveSession;
		
		if (session != null) {
			// One time cost - storing the session score data.
			if (savedInstanceState == null || (!savedInstanceState.getBoolean(BUNDLE_KEY_SAVED_SESSION))) {
				mSpinner = PopupsCreator.createSpinnerDialog(
						this,
						getText(R.string.assessment_wait_title),
						getText(R.string.assessment_wait_calcing));
				mSpinner.show();
				// Set before the task starts, so an activity recreated while storing does not
				// store the same data again.
				mStoredSessionData = true;
				// Storing runs off the UI thread. The keep-alive key is taken first and released
				// in the finally block, so the service is let go even if storing throws.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						Object keepAliveKey = OriginOfLifeService.keepMeAlive(getApplicationContext());
						try {
							if (session != null) {
								storeSessionScoreData(session);		
							}
						}
						finally {
							// Posted to the UI thread because the dialog must only be touched
							// there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// onPause may already have dismissed the spinner and set it to
									// null.
									if (mSpinner != null) {
										mSpinner.dismiss();
									}
									mSpinner = null;
								}
							});
							OriginOfLifeService.noNeedToKeepMeAlive(getApplicationContext(), keepAliveKey);
						}
						return null;
					}
				}.execute();
			}
		}
		
		View shareReviewButton = findViewById(R.id.share_review_image_button);
		shareReviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserClickedShareButton();
			}
		});
		
		View retry = findViewById(R.id.retry_unit_image_button);
		retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onUserClickedRetry();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void onUserClickedShareButton() {
		SpImageButton shareButton = (SpImageButton)findViewById(R.id.share_review_image_button);
		shareButton.clearColorFilter();
		
		//get a bitmap of the current window, store as a temporary file, and share the file and the unit name...
		View view = getWindow().getDecorView();
		// The window's drawing cache is copied into its own RGB_565 bitmap, and that copy is what
		// gets compressed to the file.
		view.setDrawingCacheEnabled(true);
		Bitmap b = view.getDrawingCache();
		Bitmap bitmap = b.copy(Bitmap.Config.RGB_565, true);
		
		Uri uri = null;
		UnitMetadata unit = Session.CurrentLiveSession.SessionUnit.Metadata;
		SpAnalytics.onShare(SpAnalytics.ShareAction.Scores, (int)unit.Id);
		
		FileOutputStream outputStream = null;
		try {
			// Whitespace in the unit name becomes underscores, so "Job Interview" is saved as
			// "Job_Interview.png" in the configured storage path.
			File temp = new File(TrainerApplication.getConfig().getStoragePath(), unit.Name.replaceAll("\\s", "_") + ".png");
			outputStream = new FileOutputStream(temp);
			// uri is set only when compression succeeds. A failed compress or a
			// FileNotFoundException leaves it null, and the poster fallback below is used instead.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
				uri = Uri.fromFile(temp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not writing succeeded.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Fall back to the unit poster when the screenshot could not be stored
		if (uri == null) {
			uri = Uri.fromFile(new File(unit.PosterImage));
		}
		
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.setType("image/png");
		sharingIntent.putExtra(
				Intent.EXTRA_SUBJECT,
				getString(R.string.share_speak_after_title_no_name, getString(R.string.app_name)));
		String appName = getString(R.string.app_name);
		sharingIntent.putExtra(
				Intent.EXTRA_TEXT, 
				getString(R.string.share_speak_after_text_no_score_with_name, 
						unit.Name, appName, appName, getString(R.string.site_url))); //unitName, appName, appName, appAddress
		sharingIntent.putExtra(Intent.EXTRA_STREAM,
				uri);
		
		try {		
			// When no installed app can handle the send intent, a toast is shown instead.
			startActivity(Intent.createChooser(sharingIntent, getText(R.string.share_unit)));
		} catch (ActivityNotFoundException ex) {			
			Toast.makeText(getApplicationContext(), R.string.no_way_to_share, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onPause() {
		// The spinner is dismissed and dropped on pause. The background task's later dismissal
		// then finds null and does nothing.
		if (mSpinner != null) {
			mSpinner.dismiss();
		}
		mSpinner = null;
		super.onPause();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		
		Session session = Session.CurrentLiveSession;
		
		// Without a live session there is nothing to show, so the screen leaves the same way as
		// the previous button.
		if (session == null) {
			SpLog.w(TAG, "No live session object!");
			onUserClickedPrevious();
			return;
		}

		// Add all the assessments.
		
		long unitId = session.SessionUnit.Metadata.Id;
		SpLog.i(TAG, "Resumed with session of unit ID:" + unitId);
		
		SpAnalytics.trackPageView(getAnalyticsPageName());
		// onResume runs again each time a child screen returns, so the old rows are removed before
		// they are rebuilt, or they would be duplicated.
		LinearLayout layout = (LinearLayout)findViewById(R.id.assessments_layout);
		// Clean everything at the beginning.
		layout.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		int sentenceIndex = 0; // Index by which each assessment will be identified - 0 based
		
		for (UserDialogNodeScores step : session.getUserBranch()) {
			View assessment = inflater.inflate(R.layout.custom_assessment_control, layout, false);
			
			// Every branch of the switch below overwrites this value.
			int backgroundResourceId = -1;
			// High, Medium and Low each get their own background, and any other level gets the
			// skip background. The skip background then decides the row's text and whether it can
			// be clicked.
			switch (ScoreUtilities.getSentenceScoreLevel(step.SentenceScore)) {
				case High:
					backgroundResourceId = R.drawable.assessment_background_high;
					break;
				case Medium:
					backgroundResourceId = R.drawable.assessment_background_medium;
					break;
				case Low:
					backgroundResourceId = R.drawable.assessment_background_low;
					break;
				default:
					backgroundResourceId = R.drawable.assessment_background_skip;
					break;
			}
			ImageView imageView = (ImageView)assessment.findViewById(R.id.assessment_background_image);
			imageView.setImageResource(backgroundResourceId);
			
			TextView textView = (TextView)assessment.findViewById(R.id.sentence);
			if (backgroundResourceId != R.drawable.assessment_background_skip) {
				String userSentence = StringsManager.getInstance().getString(unitId, step.UserNode.UserSentenceId);
				textView.setText(userSentence);
				
        		// The tag holds the 1-based row number. The click handler subtracts 1 to get back
        		// the 0-based step index, so the third row is tagged 3 and sends step 2.
        		imageView.setTag(new Integer(sentenceIndex + 1));
        
				// register clickable on that for a review with the video
				imageView.setOnClickListener(new SentenceAssessmentClickHandler());
			}
			else {
				// The no-answer text comes from getNoAnswerText, so a subclass can change it per
				// step.
				textView.setText(getNoAnswerText(unitId, step));
				textView.setTextColor(getResources().getColor(R.color.sub_title_text));
				imageView.setClickable(false);
			}
			
			sentenceIndex++;
			layout.addView(assessment);
		}
	}
	
	@Override
	protected String getAnalyticsPageName() { return "assessment"; }
	
	/**
	 * The base version ignores both arguments and always returns the "skipped" string.
	 */
	protected int getNoAnswerText(long unitId, UserDialogNodeScores step) {
		return R.string.skipped;
	}
	
	/**
	 * Return from this assessment screen to the previous one, in which the units were listing.
	 */
	@Override
	protected void onUserClickedPrevious() {
		setResult(ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		finish();
	}
	
	private class SentenceAssessmentClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Expects the clicked image to sit in a RelativeLayout that also holds the row's
        	// background image.
        	RelativeLayout parent = (RelativeLayout)v.getParent();
        	ImageView img = (ImageView)parent.findViewById(R.id.assessment_background_image);
        	
        	// mutate() gives this row's drawable its own state, so the tint does not carry over to
        	// other rows drawn from the same background resource.
        	Drawable d = img.getDrawable();
        	// make mutable
        	d.mutate();
        	// draw tint filter
        	LightingColorFilter filter = new LightingColorFilter(0x8080BB , 0xAA8800);
        	img.setColorFilter(filter);
        	
        	Intent i = getFlowNext();
        	// The child screen gets the 0-based index of the clicked step in the session's user
        	// branch.
        	i.putExtra("SESSION_STEP_ID_KEY", ((Integer)v.getTag()).intValue() - 1);
        	startActivityForResult(i, 1);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SpLog.d(TAG, "Assessment child activity returned with:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// A go-home result from a child is passed on to this screen's caller, so the request to go
		// home travels down through each screen in the stack.
		if (resultCode == MainMenuUiActivity.RESULT_CODE_GO_HOME)
		{
			setResult(MainMenuUiActivity.RESULT_CODE_GO_HOME);
			finish();
		}
	}
	
	/**
	 * Asks the caller to start the speaking screen again for the same unit.
	 */
	protected void onUserClickedRetry() {
		setResult(SpeakUiActivity.RESULT_CODE_GO_SpeakUiActivity);
		finish();
	}
	
	/**
	 * Called from the background task, so the scores are stored on that thread. The progress
	 * report is posted to the UI thread afterwards, which means it always runs after the data has
	 * been stored.
	 */
	protected void storeSessionScoreData(Session session) {
		TrainerApplication.getSessionsScoresStorage().addSessionData(session);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());
			}
		});
	}
}
