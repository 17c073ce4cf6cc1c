/*
 * Runs the initial setup dialog as a specialised speaking activity. On resume it plays the welcome
 * unit's intro video with timed subtitles. Once that video ends, and only if the window is still
 * active, it starts the interactive dialog. A video request for the same step as the previous one
 * skips playback and fires the end callbacks at once. Alert dialogs are replaced: early failures
 * play an error video and retry, and repeated failures show a popup and cancel the flow.
 */
package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.managers.MediaProgressNotification;
import com.velbetec.speechtrainer.managers.OnOperationCompletedListener;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.WelcomeUnit;

import java.io.File;

public class InitialSetupUiActivity extends SpeakUiActivity {
	public static final int RESULT_CODE_GO_InitialSetupUiActivity = getActivity_Go_ResultCode();

	private static final String TAG = "SP_ST InitialSetupUiActivity";
	/**
	 * The counter is incremented before the check MAX_FAILURES > mFailures, so failures 1 and 2
	 * play the error video and retry, and failure 3 and later show the popup.
	 */
	private static final int MAX_FAILURES = 3;

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * Holds the step index of the last video request; the initial value keeps the very first
	 * request from matching any step.
	 */
	private int mLastStepVideo = -99;// no step number will equal to this
	/**
	 * Set in onResume from the unit's poster image and reused as the preparation image for the
	 * setup error video.
	 */
	private Uri mVideoPrepareImage;

	/**
	 * Counts failed attempts in a row; it is reset in onCreate and whenever a sentence score is
	 * shown.
	 */
	private int mFailures = 0;

	/**
	 * In initial setup flow it is expected that the same video appear again more
	 * than once, but will only fire the video ended callbacks.
	 */
	@Override
	public void showMedia(Media media, Subtitle[] serverSentences, final int stepIndexZeroBased, int totalSteps,
			MediaProgressNotification listener, OnOperationCompletedListener callback) {
		// For example, if step 2 is requested twice in a row, the first call plays the video and
		// the second only fires the end callbacks.
		if (mLastStepVideo != stepIndexZeroBased) {
			super.showMedia(media, serverSentences, stepIndexZeroBased, totalSteps, listener, callback);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onVideoAboutToEnd();
					listener.onVideoEnded();
					callback.onOperationCompleted(); // must call this. it continues the flow
				}
			});
		}
		// Recorded in both branches, so only a request that immediately repeats the previous step
		// is skipped.
		mLastStepVideo = stepIndexZeroBased;
	}

	@Override
	protected float calculateBranchCoverage(DialogNodeUserSide option) {
		return -1.0f;// not using branch coverage here
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_InitialSetupUiActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View subtitleControl = getLayoutInflater().inflate(R.layout.interactive_speaking_device_subtitle_control, null);
		mSubtitlesLayout.addView(subtitleControl);

		// this progress bar could be seen during preparations
		findViewById(R.id.video_progress_bar).setVisibility(View.INVISIBLE);
		
		mFailures = 0;
		
		if (!LmsConnectorImpl.isApplicationAsrLicensed()) {
		}
	}

	@Override
	protected String getAnalyticsPageName() {
		return getUnit().Metadata.Name;
	}

	@Override
	protected void onResume() {
		super.onResume();

		final WelcomeUnit unit = (WelcomeUnit) getUnit();

		mVideoPrepareImage = Uri.fromFile(new File(unit.Metadata.PosterImage));

		final TextView subtitleText = (TextView) findViewById(R.id.subtitle_text_view);
		getMediaPlayer().playMedia(
				Media.createVideoMedia(unit.Dialog.DialogMedia.Video, mVideoPrepareImage, null), new Runnable() {
					@Override
					public void run() {
						// The intro video can end after the activity has left the foreground, and
						// in that case the dialog is not started.
						if (getWindow().isActive()) {
							startInteractiveDialog();
						} else {
							SpLog.d(TAG, "Will not start interactive dialog since InitialSetupUiActivity is not active!");
						}
					}
				}, null, new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Subtitles are started when the player is prepared, so their timer runs
						// alongside the video.
						SubtitlesTimer.showSubtitles(new Handler(), 0, unit.Dialog.Subtitles, subtitleText, null, 1,
								new SubtitlesTimer.SubtitlesTimerOwner() {
									@Override
									public boolean stillValid() {
										// The subtitle timer keeps going only while a player
										// exists and is still playing.
										return getMediaPlayer() != null && getMediaPlayer().isPlaying();
									}
								});
					}
				});
	};

	@Override
	protected void showDialogStartOptions() {
		// do nothing
	};

	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_just_previous;
	}

	@Override
	public void doneFlow(boolean flowCanceled) {
		// Reports RESULT_CANCELED to the caller on every finish, whatever the value of
		// flowCanceled.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void showSentenceScore(int sentenceScore, OnOperationCompletedListener callback) {
		super.showSentenceScore(sentenceScore, callback);
		// A shown score counts as a successful attempt, so the failure count starts again from
		// zero.
		mFailures = 0; // reset
	}

	@Override
	public void showAlertDialog(final int icon, final CharSequence title, final CharSequence message,
			final DialogFlowUi.AlertDialogButtonListener listener, int buttons) {
		// buttons are ignored; a fixed button is reported so as to continue in the flow.
		
		mFailures++;
		
		if (MAX_FAILURES > mFailures) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The error video is a fixed file name inside the welcome unit's storage
					// directory.
					File unitDir = new File(UnitMetadata.calcualteUnitStoragePath(WelcomeUnit.WELCOME_UNIT_ID));
					File setupMediaFile = new File(unitDir, "setup_x_error.mp4");
					Media setupErrorVideo = Media.createVideoMedia(Uri.fromFile(setupMediaFile), mVideoPrepareImage, null);

					Runnable onVideoEnded = new Runnable() {
						@Override
						public void run() {
							// When the error video ends, the retry flag is reported so the flow
							// repeats the current step.
							listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG);
						}
					};

					getMediaPlayer().playMedia(setupErrorVideo, onVideoEnded, null, null);
				}
			});
		} else {
			// too many failures, show an error popup
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupsCreator.showPopup(InitialSetupUiActivity.this, icon, getText(R.string.error_oops_title),
							"Please check your network connection and your device microphone.",
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, new PopupsCreator.OnPopupClosedListener() {
								@Override
								public void onPopupClosed(int buttonResourceId) {
									// Closing the popup reports the cancel flag, which ends the
									// flow.
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG);
								}
							});
				}
			});
		}
		
	}	
	
}
