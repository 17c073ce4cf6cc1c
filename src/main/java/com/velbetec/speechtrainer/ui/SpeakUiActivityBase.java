/*
 * Runs the screen of a speaking dialog. The lifecycle methods bind the views, pick a video or
 * audio player from the unit's root device-side node, start and stop audio input, and check
 * network quality once a second. The dialog flow drives the screen through the DialogFlowUi
 * methods. Each of these posts its view work with runOnUiThread and then fires the supplied
 * callback. resetViews is shared by these steps, so each new step starts with an empty subtitles
 * area and empty bars. A request counter ties delayed subtitle work to the latest showMedia call,
 * and option coverage reads the unit score that onResume loads.
 */
package com.velbetec.speechtrainer.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.managers.MediaProgressNotification;
import com.velbetec.speechtrainer.managers.OnOperationCompletedListener;
import com.velbetec.speechtrainer.naa.NetworkQualityStateListener;
import com.velbetec.speechtrainer.naa.NetworkingQuality;
import com.velbetec.speechtrainer.session.UnitOverallScore;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A base class for speaking activities, which mainly provide the same (or almost the same) functionality.
 * The purpose is to manage them in a centralized place. 
 */
public abstract class SpeakUiActivityBase extends UiActivityBase implements DialogFlowUi, NetworkQualityStateListener {
	private static final String TAG = "SP_ST SpeakUiBase";
	
	/**
	 * Drawable used to empty both the feedback bar and the input bar in resetViews, and the input
	 * bar when recording ends.
	 */
	private static final int SENTENCE_BAR_EMPTY = R.drawable.sentence_bar_empty;
	
	/**
	 * Holds the text views of the options on screen, in the same order as mUserOptionsLayouts;
	 * resetViews clears both lists together.
	 */
	private List<TextView> mUserOptionsSubtitles;
	/**
	 * The position in this list matches the position in the options array last given to
	 * showUserOptions, which is how highlightUserOption finds the row to mark.
	 */
	protected List<ViewGroup> mUserOptionsLayouts;
	protected LinearLayout mSubtitlesLayout;
	private ProgressBar mProgressBar;
	private ImageView mFeedbackBar;
	private ImageView mInputBar;
	private VelbeTecMediaPlayer mMediaPlayer;
	/**
	 * Saved scores for the current unit, reloaded on every resume; countNodes reads the latest
	 * per-node score from it.
	 */
	private UnitOverallScore mUnitScore;
	protected VelbeTecMediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}
	private ImageView mRecordingDotIcon;
	
	/**
	 * Read from the "FLOW_ASSESS" extra once in onCreate; doneFlow starts it when the flow ends
	 * without being cancelled.
	 */
	private Intent mAssessmentIntent;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.interactive_speaking_dialog;
	}

	@Override
	protected int getBottomRowViewResourceId() {
		return -1;
	}
	
	private Handler mNetworkQualityCheckerHandler;
	/**
	 * Reads the current quality, updates the icon, then posts itself again 1000 ms later. It is
	 * started by the direct run() in onResume and stopped by removeCallbacks in onPause; without
	 * that removal it would keep reposting itself.
	 */
	private Runnable mNetworkQualityChecker = new Runnable() {
		@Override
		public void run() {
			NetworkingQuality newState = TrainerApplication.getNaa().getCurrentNetworkingQuality();
			updateNetworkSignalDrawable(newState, false);
			
			mNetworkQualityCheckerHandler.postDelayed(mNetworkQualityChecker, 1000);
		}
	};
	private ImageView mNetworkSignalImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mAssessmentIntent = (Intent) intent.getParcelableExtra("FLOW_ASSESS");
		
		// Created in onCreate on the UI thread, so the polling runnable runs there and may touch
		// mNetworkSignalImage directly.
		mNetworkQualityCheckerHandler = new Handler();
		
		mUserOptionsLayouts = new ArrayList<ViewGroup>();
		mUserOptionsSubtitles = new ArrayList<TextView>();
		
		mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
		mSubtitlesLayout = (LinearLayout) findViewById(R.id.speaking_subtitles_layout);
		mFeedbackBar = (ImageView) findViewById(R.id.speak_feedback_bar_image);
		mInputBar = (ImageView) findViewById(R.id.speak_input_bar_image);
		mRecordingDotIcon = (ImageView)findViewById(R.id.speak_feedback_record_icon);
		mNetworkSignalImage = (ImageView)findViewById(R.id.speaking_pal_top_image_button);
		// Clears any click handler so the top image only reports network state.
		mNetworkSignalImage.setOnClickListener(null);
	}
	
	/**
	 * The player type depends only on the root node's media: a video flag gives a video player,
	 * anything else an audio player, and both draw into the same VideoView. Subclasses may
	 * override this.
	 */
	protected VelbeTecMediaPlayer createMediaPlayer(SpeakingUnit unit) {
		VideoView videoView = (VideoView)findViewById(R.id.video_view);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		if (unit.BranchedDialog.RootDeviceSideNode.NodeMedia.IsVideo)
			return new VelbeTecVideoMediaPlayer(videoView);
		else
			return new VelbeTecAudioMediaPlayer(videoView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with stopAudioInput in onPause, so audio input follows the time the screen is in
		// the foreground.
		TrainerApplication.startAudioInput();
		
		SpeakingUnit unit = (SpeakingUnit)getUnit();
		Uri playerImage = getSpeakerImageForPlayer(unit, unit.BranchedDialog.RootDeviceSideNode);
		SpLog.i(TAG, "Speak started with unit ID:" + getUnit().Metadata.Id);
		
		// Releases the player from an earlier resume before making a new one, so only one instance
		// holds media resources.
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = createMediaPlayer(unit);
		mMediaPlayer.setPlayerImage(playerImage);
		
		// Registers for pushed changes, then calls run() once to set the icon at once and start
		// the one-second polling.
		TrainerApplication.getNaa().setNetworkQualityStateListener(this);
		mNetworkQualityChecker.run();
		
		// Reloaded on each resume so branch coverage counts scores saved since the last visit.
		mUnitScore = TrainerApplication.getSessionsScoresStorage().getUnitOverallScore(getUnit().Metadata);
	}

	/**
	 * Takes the first image present: the root node's start image, then its plain image, then the
	 * unit's poster path, which is opened as a local file.
	 */
	private static Uri getSpeakerImageForPlayer(SpeakingUnit unit, DialogNodeDeviceSide rootDeviceSideNode) {
		Uri image;
		if (rootDeviceSideNode.NodeMedia.StartImage != null)
			image = rootDeviceSideNode.NodeMedia.StartImage;
		else if (rootDeviceSideNode.NodeMedia.Image != null)
				image = rootDeviceSideNode.NodeMedia.Image;
		else {
			image = Uri.fromFile(new File(unit.Metadata.PosterImage));
		}
		return image;
	}
	
	@Override
	protected void onPause() {
		if (TrainerApplication.getConfig().DEBUG())
			SpLog.d(TAG, "SpeakUiActivity got pause!");
		// Unregisters first, so network callbacks stop posting icon updates while the screen is
		// paused.
		TrainerApplication.getNaa().setNetworkQualityStateListener(null);
		
		super.onPause();
		if (mMediaPlayer != null)
			mMediaPlayer.pauseMedia();
		TrainerApplication.stopAudioInput();
		resetViews();
		
		// A bar of 0 out of 1 shows empty after a pause; showMedia sets the real maximum and step
		// when media next plays.
		mProgressBar.setMax(1);
		mProgressBar.setProgress(0);
		
		mNetworkQualityCheckerHandler.removeCallbacks(mNetworkQualityChecker);
	}
	
	@Override
	protected void onDestroy() {
		// Besides replacement in onResume, this is the only place the player is released. Setting
		// it to null makes the null checks in the other methods skip it.
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	public SpeakingUnit getSpeakingUnit() {
		return (SpeakingUnit)getUnit();
	}
	
	@Override
	public void onNetworkQualityChanged(final NetworkingQuality newState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateNetworkSignalDrawable(newState, true);				
			}
		});
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected void onUserClickedPrevious() {
		// Sets the result code before the base handling runs, so the caller learns that the user
		// went back to the content catalog.
		setResult(ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		super.onUserClickedPrevious();
	}

	@Override
	public void clearUserOptions(final OnOperationCompletedListener callback) {
		SpLog.d(TAG, "clearUserOptions");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The callback runs only after the views are cleared, on the UI thread.
				resetViews();
				callback.onOperationCompleted();
			}
		});
	}

	private void resetViews() {
		SpLog.d(TAG, "resetViews!");
		mSubtitlesLayout.removeAllViews();
		mUserOptionsLayouts.clear();
		mUserOptionsSubtitles.clear();
		mFeedbackBar.setImageResource(SENTENCE_BAR_EMPTY);
		mInputBar.setImageResource(SENTENCE_BAR_EMPTY);
		mRecordingDotIcon.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void highlightUserOption(final int option, final OnOperationCompletedListener callback) {
		SpLog.d(TAG, "highlightUserOption: " + option);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only an index below the current row count is marked, with the selected-option
				// background on that row's subtitle text. In every case the callback still fires,
				// so the flow does not wait.
				if (mUserOptionsLayouts.size() > option) {
					ViewGroup selected = mUserOptionsLayouts.get(option);
					//find first child with R.id.subtitle_text_view ID
					View subtitleView = selected.findViewById(R.id.subtitle_text_view);
					subtitleView.setBackgroundResource(R.drawable.speak_user_selected_option);
				}
				callback.onOperationCompleted();
			}
		});
	}
	
	@Override
	public void showSentenceScore(final int rrawScore, final OnOperationCompletedListener callback) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The raw score is mapped to a bar grade. One image change is then posted for each
				// step from 0 to that grade, 30 ms apart, so the bar fills up gradually. For
				// example, grade 3 posts images at 0, 30, 60 and 90 ms, and the callback fires
				// with the 90 ms step. The callback comes only from the last step, so it needs a
				// grade of at least 0.
				final int gradeForRes = ScoreUtilities.convertAsrGradesToGuiBarRanges(rrawScore);
				//show each increment of bar with minor delay
				for (int i = 0; i <= gradeForRes; i++) {
					final int tempGrade = i;
					final boolean lastGrade = i == gradeForRes;
					// A Handler created here, inside runOnUiThread, runs its posts on the UI
					// thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mFeedbackBar.setImageResource(ScoreUtilities.getGradeBarResId(tempGrade, true));
							
							if (lastGrade) {
								callback.onOperationCompleted();
							}
						}
					}, getGradeDelay(i));
				}
			}
		});
	}
	
	/**
	 * The delay grows by 30 ms per step; step 5 waits 150 ms.
	 */
	private long getGradeDelay(int index) {
		return index * 30;
	}

	@Override
	public void showUserOptions(final DialogNodeUserSide[] options, final OnOperationCompletedListener callback) {
		SpLog.d(TAG, "showUserOptions");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clears the old rows, then inflates one row per option with height 0 and an equal
				// share of the layout's weight sum.
				resetViews();
				
				for (final DialogNodeUserSide option : options) {
					SpLog.d(TAG, "Will show user option: " + option);
				
					ViewGroup subtitle = (ViewGroup)getLayoutInflater().inflate(R.layout.interactive_speaking_subtitle_control, null);
					LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					// An even split of the parent's weight, e.g. a weight sum of 3 and 2 options
					// gives each row 1.5.
					l.weight = mSubtitlesLayout.getWeightSum() / options.length;
					subtitle.setLayoutParams(l);
					SpLog.d(TAG, "will use layout weight " + l.weight);
					mUserOptionsLayouts.add(subtitle);
					TextView subtitleTextView = (TextView)subtitle.findViewById(R.id.subtitle_text_view);
					// Looks up the sentence text by unit id and the option's sentence id.
					String sentence = StringsManager.getInstance().getString(getUnit().Metadata.Id, option.UserSentenceId);
					subtitleTextView.setText(sentence);
					
					//cover current sentence
					ImageView coverage = (ImageView)subtitle.findViewById(R.id.branch_coverage_icon);
					// Coverage is shown only when the row layout has the icon; a resource id of 0
					// or less clears it.
					if (coverage != null) {
						float sentenceCoverage = calculateBranchCoverage(option);
						int coverageResId = ScoreUtilities.getVerticalalCoverageDrawableResId(sentenceCoverage);
						if (coverageResId > 0)
							coverage.setImageResource(coverageResId);
						else
							coverage.setImageDrawable(null);
					}
					
					
					mUserOptionsSubtitles.add(subtitleTextView);
					mSubtitlesLayout.addView(subtitle);
				}
				//ask for relayout in order to make sure all views will resize and repostion
				mSubtitlesLayout.requestLayout();
				mSubtitlesLayout.invalidate();

				// Adds one step on top of the absolute step that showMedia set before.
				mProgressBar.setProgress(mProgressBar.getProgress() + 1);				
				callback.onOperationCompleted();
			}

		});
	}
	
	/**
	 * Calculate the coverage of the related branch
	 */
	protected float calculateBranchCoverage(DialogNodeUserSide option) {
		int[] nodesCount = countNodes(option);
		return nodesCount[0] > 0 ? (float)nodesCount[1] / (float)nodesCount[0] : 0;
		
	}
	
	/**
	 * Walks the branch depth first, from each user option to its NextDeviceSide and then to that
	 * node's UserOptions. Index 0 counts user nodes and index 1 counts those whose latest score is
	 * above 0. The walk ends where nodes have no next device side or no options.
	 */
	private int[] countNodes(DialogNodeUserSide option) {
		int[] count = new int[] {0, 0};
		if (option != null) {
			count[0] = 1;
			count[1] = mUnitScore.getLatestNodeScore(option.NodeId) > 0 ? 1 : 0;
			DialogNodeDeviceSide deviceSide = option.NextDeviceSide;
			if (deviceSide != null && deviceSide.UserOptions != null) {
				for (DialogNodeUserSide nextOption : deviceSide.UserOptions) {
					int[] belowCount = countNodes(nextOption);
					count[0] += belowCount[0];
					count[1] += belowCount[1];
				}
				
			}
		}
		return count;
	}

	@Override
	public void showAlertDialog(CharSequence title, CharSequence message, AlertDialogButtonListener listener, int buttonsFlag) {
		// Uses the launcher icon by default.
		showAlertDialog(R.drawable.icon_launcher, title, message, listener, buttonsFlag);
		
	}
	@Override
	public void showAlertDialog(int iconId, final CharSequence title, final CharSequence message, final AlertDialogButtonListener listener, final int buttonsFlag) {
		// A non-positive icon id falls back to the launcher icon.
		final int icon = iconId > 0 ? iconId : R.drawable.icon_launcher;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Used both for back-key cancel and for the Cancel button below; it dismisses
					// the dialog and reports the cancel flag.
					final DialogInterface.OnCancelListener cancelListener =new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							if (listener != null)
								listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG);
						}
					};
					
					AlertDialog.Builder b = new AlertDialog.Builder(SpeakUiActivityBase.this)
					.setTitle(title)
					.setIcon(icon)
					.setMessage(message)
					.setOnCancelListener(cancelListener);
					// Buttons are chosen by bit flags. Retry and OK share the positive slot, and
					// Skip and Cancel share the negative slot. Each later builder call replaces
					// the earlier one, so OK wins over Retry and Cancel wins over Skip when both
					// flags are set.
					if ((buttonsFlag & AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG) != 0) {
						 b.setPositiveButton(getText(R.string.retry), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG);
							}
						}); 
					}
					
					if ((buttonsFlag & AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG) != 0) {
						b.setNeutralButton(R.string.speaking_tips_title, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG);
							}
						}); 
					}
					
					if ((buttonsFlag & AlertDialogButtonListener.BUTTON_ID_OK_FLAG) != 0) {
						 b.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_OK_FLAG);
							}
						}); 
					}

					if ((buttonsFlag & AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG) != 0) {
						 b.setNegativeButton(getText(R.string.skip), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG);
							}
						}); 
					}
					
					if ((buttonsFlag & AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG) != 0) {
						 b.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelListener.onCancel(dialog);
							}
						}); 
					}

					// An exception while building or showing the dialog is swallowed, and then no
					// button callback is ever made.
					b.show();
				} catch (Exception e) {
				}
			}
		});
	}

	
	@Override
	protected String getAnalyticsPageName() {
		// showMedia adds a step number to this name for page tracking.
		return getUnit().Metadata.Type + "_speak";
	}
	
	@Override
	public void showMedia(final Media media, final Subtitle[] serverSentences, final int stepIndexZeroBased, final int totalSteps, final MediaProgressNotification listener, final OnOperationCompletedListener callback) {
		// Tracks half the step index, so steps 0 and 1 report 0 and steps 2 and 3 report 1. The
		// counter is raised before posting, so older delayed subtitle work can see that a newer
		// request exists.
		SpAnalytics.trackPageView(getAnalyticsPageName() + (stepIndexZeroBased / 2));
		//first remember the unique ID of this request
		mShowMediaRequestInc++;
		final int currentShowVideoRequest = mShowMediaRequestInc;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (!isActivityAlive()) {
						//the callback is still notified by the finally block
						return; 
					}

					resetViews();
					final View subtitle = getLayoutInflater().inflate(R.layout.interactive_speaking_device_subtitle_control, null);
					final TextView subtitleTextView = (TextView)subtitle.findViewById(R.id.subtitle_text_view);
					// The subtitle view is attached only when there are server sentences;
					// otherwise it is inflated but never shown.
					if (serverSentences != null && serverSentences.length > 0) {
						mSubtitlesLayout.addView(subtitle);
					}
					// Sets the absolute position, replacing any increments from showUserOptions.
					mProgressBar.setMax(totalSteps);
					mProgressBar.setProgress(stepIndexZeroBased);
					
					Runnable onComplete = new Runnable() {
						@Override
						public void run() {
							SpLog.d(TAG, "Video ended");
							listener.onVideoEnded();

							//delay in hiding subtitles to let user take a glimpse on it
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (currentShowVideoRequest == mShowMediaRequestInc) {
										subtitle.setVisibility(View.INVISIBLE);
									}
								}
							}, 1500);
						}
					};

					Runnable onAboutToEnd = new Runnable() {
						@Override
						public void run() {
							SpLog.d(TAG, "Video about to end");
							listener.onVideoAboutToEnd();							
						}
					};


					// Subtitles start only when the player is prepared, so their timing begins
					// with playback. stillValid stops them once the player is gone, paused, or
					// replaced by a newer request.
					MediaPlayer.OnPreparedListener doAfterPrepare = new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							//make sure we show out subtitles when we are really playing
							SubtitlesTimer.showSubtitles(new Handler(), getUnit().Metadata.Id, serverSentences, subtitleTextView, null, 1, new SubtitlesTimer.SubtitlesTimerOwner() {
								@Override
								public boolean stillValid() {
									return mMediaPlayer != null && mMediaPlayer.isPlaying() && 
											mShowMediaRequestInc == currentShowVideoRequest;
								}
							});
						}
					};

					// Uses the player created in onResume. The finally block fires the callback
					// right after playback starts, not when the media ends; the end is reported
					// through listener.
					mMediaPlayer.playMedia(media, onComplete, onAboutToEnd, doAfterPrepare);
				} finally {
					//always notify the callback
					callback.onOperationCompleted();
				}
			}
		});
	}
	
	@Override
	public void doneFlow(boolean cancelled) {
		// On cancel, the result code comes from the "CANCEL_RESULT_CODE" extra (default 0) and the
		// screen finishes. Otherwise the assessment intent is started with request code 1 and this
		// screen stays open.
		if (cancelled) {
			setResult(getIntent().getIntExtra("CANCEL_RESULT_CODE", 0/*RESULT_CANCELED*/));
			finish();
		} else {
			startActivityForResult(mAssessmentIntent, 1);
		}
	}
	
	/**
	 * Volatile because the dialog flow writes it, while the loop in notifyRecordingReady reads it
	 * on its own thread.
	 */
	private volatile boolean mInputAvailable = false;
	@Override
	public void notifyRecordingDone() {
		// Clearing the flag ends the polling loop within about one 50 ms sleep; that loop then
		// empties the input bar and hides the dot.
		mInputAvailable = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.pauseMedia();
		}
	}

	@Override
	public void notifyRecordingReady() {
		// Set before the thread starts, so the loop runs at least once.
		mInputAvailable = true;
		new Thread() {
			@Override
			public void run() {
				//first turn on the recording dot LED
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mRecordingDotIcon.setVisibility(View.VISIBLE);
						mRecordingDotIcon.setImageResource(R.drawable.recording_dot_on_icon);
					}
				});
				
				// The loop polls every 50 ms while input is available, posting the current input
				// level image and a blink state.
				int showRecIndex = 0;
				while (mInputAvailable) {
					showRecIndex++;
					// A cycle of 20 ticks, about 1 s. Counts 1 to 9 give on, 10 to 19 give off,
					// and 20 wraps to 0, which gives on again.
					final int currentShowRecIndex = showRecIndex % 20;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							int resId = AudioInputWorker.getInputAudioLevelResourceId();
							mInputBar.setImageResource(resId);
							
							//blink the recording dot
							if (currentShowRecIndex < 10)
								mRecordingDotIcon.setImageResource(R.drawable.recording_dot_on_icon);
							else
								mRecordingDotIcon.setImageResource(R.drawable.recording_dot_off_icon);
						}
					});
				
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						SpLog.exception(TAG, e);
					}
				}
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mInputBar.setImageResource(R.drawable.sentence_bar_empty);
						//turn off the recording LED
						mRecordingDotIcon.setVisibility(View.INVISIBLE);
					}
				});
			}
		}.start();
	}

	@Override
	public IBinder getWindowToken() {
		// Returns the decor view's token, so the flow can attach windows to this screen.
		return getWindow().getDecorView().getWindowToken(); 
	}

	@Override
	public void runForMe(Runnable runnable) {
		runOnUiThread(runnable);
	}
	
	protected void updateNetworkSignalDrawable(NetworkingQuality newState, boolean showToast) {
		int networkSignalDrawable;
		// Low and Bad have their own icons. Every other state uses the drawable id from the
		// "KEY_PROGRESS_WINK_NORMAL_ID" extra, or top_icon if that extra is absent.
		switch (newState) {
			case Low:
				networkSignalDrawable = R.drawable.network_quality_low;
				break;
			case Bad:
				networkSignalDrawable = R.drawable.network_quality_bad;
				break;
			default:
				networkSignalDrawable = getIntent().getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", R.drawable.top_icon);
				break;
		}
		mNetworkSignalImage.setImageResource(networkSignalDrawable);
		
	}
	
	/**
	 * Raised once per showMedia call. Delayed subtitle work compares its captured value with this
	 * one and stops when a newer request has started.
	 */
	private int mShowMediaRequestInc = 0;


	/**
	 * Each speaking screen subclass supplies its own result code.
	 */
	@Override
	protected abstract int getThisActivityResultCode(); 
}
