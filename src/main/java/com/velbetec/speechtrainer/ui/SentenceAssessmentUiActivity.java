/*
 * Shows the learner's recorded answers from the live session one sentence at a time. Each
 * recognised word is coloured by its score, a three-step grade history is drawn as bars, and the
 * user can play the native media, play or share their own recording, or record the sentence again.
 * onCreate copies the session's user branch into mUserBranches, and mStepIndex picks the entry
 * that every other method reads; the next and previous arrows change that index and redraw through
 * updateSentenceGui and refreshGrades. Try-again runs an InteractiveDialogStepManager, limited to
 * the sentence's original user node, on a worker thread, and a positive result is written back to
 * both the array and the live session. The activity also serves as that manager's DialogFlowUi,
 * completing most callbacks on the UI thread and animating an input-level bar while recording is
 * ready.
 */
package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.InteractiveDialogStepManager;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.managers.MediaProgressNotification;
import com.velbetec.speechtrainer.managers.OnOperationCompletedListener;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

import java.io.File;

public class SentenceAssessmentUiActivity extends UiActivityBase implements View.OnClickListener, DialogFlowUi
{

    /**
     * Intent extra holding the zero-based index into the session's user branch to show first; a
     * missing or negative value falls back to 0 in onCreate.
     */
    public static final String SESSION_STEP_ID_KEY = "SESSION_STEP_ID_KEY";
    private static final String TAG = "SP_ST SentenceAssessmentUiActivity";
    /**
     * Obtained once from the base class's getActivity_Go_ResultCode and handed back through
     * getThisActivityResultCode.
     */
    public static final int RESULT_CODE_GO_SentenceAssessmentUiActivity = getActivity_Go_ResultCode();
    private VelbeTecMediaPlayer mNativeMediaPlayer;
    private ImageView mNativePlayIcon;
    private ImageView mShareUserAudioIcon;

    /**
     * Snapshot of the live session's user branch taken in onCreate. It is indexed by mStepIndex
     * and updated in place when a try-again returns a positive sentence score.
     */
    private UserDialogNodeScores[] mUserBranches;
    private ImageView mTryAgainButton;
    private ImageView mUserPlayIcon;
    /**
     * Non-null only while the user's own recording is playing; onClick uses this to choose between
     * stopping and starting playback.
     */
    private MediaPlayer mUserRecordingMediaPlayer;
    private ImageView mNextSentenceIcon;
    private ImageView mPrevSentenceIcon;

    /**
     * Index into mUserBranches of the sentence on screen. Each arrow is visible only when moving
     * keeps the index within 0..length-1.
     */
    private int mStepIndex;

    private WebView mSentenceWebView;
    private ProgressDialog mProgresDialog;

    /**
     * Manager of the most recent try-again, kept so that onPause can end it; it stays null until
     * the first try-again.
     */
    private InteractiveDialogStepManager mStepManager;


    /**
     * Grade bar levels from the last three refreshGrades calls on the current sentence, newest
     * first. -1 means no grade yet, and resetHistoryIndicators restores it whenever the sentence
     * changes.
     */
    private int mCurrentGradeLevel = -1;
    private int mPreviousGradeLevel = -1;
    private int mPreviousPreviousGradeLevel = -1;

    protected int getThisActivityResultCode()
    {
        return RESULT_CODE_GO_SentenceAssessmentUiActivity;
    }

    protected int getContentViewResourceId()
    {
        return R.layout.sentence_assessment;
    }

    protected int getBottomRowViewResourceId()
    {
        return R.layout.bottom_row_just_previous;
    }

    /**
     * Finishes at once if there is no live session. Otherwise it clamps the starting index, wires
     * the buttons, creates the native player and draws the first sentence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        backwordSupport_overridePendingTransition(R.anim.zoom_in, 0);
        // Defaults to -1 when the extra is absent; the clamp below turns that into 0.
        this.mStepIndex = getIntent().getIntExtra(SESSION_STEP_ID_KEY,-1);

        // With no live session there is nothing to review, so the activity returns RESULT_OK and
        // finishes, and none of the controls are set up.
        if (Session.CurrentLiveSession == null)
        {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
        else
        {
            long unitId = Session.CurrentLiveSession.SessionUnit.Metadata.Id;
            // Copied into an array so that a try-again result can replace a single entry by index.
            this.mUserBranches = Session.CurrentLiveSession.getUserBranch().toArray(new UserDialogNodeScores[0]);
            if (this.mStepIndex < 0)
            {
                this.mStepIndex = 0;
            }
            SpLog.i(TAG, "SentenceAssessmentUiActivity started with unit ID:"+unitId + " and step:" + this.mStepIndex);

            /*find and initialize controls*/
            this.mNativePlayIcon= (ImageView)findViewById(R.id.play_native_image);
            this.mNativePlayIcon.setOnClickListener(this);
            // mutate gives this view's drawable its own state, so the later icon changes don't
            // reach other views that share the same drawable resource.
            Drawable d = this.mNativePlayIcon.getDrawable();
            d.mutate();

            this.mUserPlayIcon = (ImageView)findViewById(R.id.play_user_image);
            this.mUserPlayIcon.setOnClickListener(this);

            this.mShareUserAudioIcon = (ImageView)findViewById(R.id.share_audio_button);
            this.mShareUserAudioIcon.setOnClickListener(this);
            // The share button is visible only when the app config reports DEBUG(); an invisible
            // view takes no clicks.
            this.mShareUserAudioIcon.setVisibility(TrainerApplication.getConfig().DEBUG()?View.VISIBLE:View.INVISIBLE);

            this.mTryAgainButton = (ImageView)findViewById(R.id.retry_user_image_button);
            this.mTryAgainButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SpLog.d(TAG, "User clicked mTryAgainButton.");
                    // Passing null disables every button for the length of the flow; the worker
                    // thread in doTryAgainFlow enables them again in its finally block.
                    disableAllButtons(null);
                    SpLog.d(TAG, "Starting doTryAgainFlow for step " + mStepIndex);
                    doTryAgainFlow(mUserBranches[mStepIndex]);
                }
            });

            this.mNextSentenceIcon = (ImageView)findViewById(R.id.next_sentence_image_button);
            this.mNextSentenceIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SpAnalytics.trackPageView(getAnalyticsPageName());
                    // The arrow is only visible when a next sentence exists, which keeps the index
                    // in range. The history reset stops the previous sentence's grades from
                    // showing as older bars.
                    mStepIndex += 1;
                    resetHistoryIndicators();
                    updateSentenceGui();
                }
            });

            this.mPrevSentenceIcon = (ImageView)findViewById(R.id.previous_sentence_image_button);
            this.mPrevSentenceIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SpAnalytics.trackPageView(getAnalyticsPageName());
                    // Mirror of the next arrow: the arrow is hidden at index 0, so the index never
                    // goes below zero.
                    mStepIndex -= 1;
                    resetHistoryIndicators();
                    updateSentenceGui();
                }
            });

            this.mSentenceWebView = (WebView)findViewById(R.id.sentence_assessment_webview);
            this.mSentenceWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // The player kind is fixed here once, so the same video or audio player is reused for
            // every sentence the user steps through.
            this.mNativeMediaPlayer = createNativePlayer(Session.CurrentLiveSession.SessionUnit, this.mUserBranches[this.mStepIndex].UserNode);

            updateSentenceGui();
        }
    }

    /**
     * Picks a video or an audio wrapper around the same VideoView. The choice comes from the root
     * device-side node of the unit's branched dialog, not from userNode, which this method does
     * not read.
     */
    protected VelbeTecMediaPlayer createNativePlayer(SpeakingUnit unit, DialogNodeUserSide userNode)
    {
        VideoView player = ((VideoView)findViewById(R.id.native_talker_video));
        player.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        boolean isVideoPlayer = unit.BranchedDialog.RootDeviceSideNode.NodeMedia.IsVideo;
        if (isVideoPlayer)
        {
            return new VelbeTecVideoMediaPlayer(player);
        }
        else
        {
            return new VelbeTecAudioMediaPlayer(player);
        }
    }

    /**
     * Clears the three-level grade history so a newly shown sentence starts without older bars.
     */
    private void resetHistoryIndicators()
    {
        this.mCurrentGradeLevel = -1;
        this.mPreviousGradeLevel = -1;
        this.mPreviousPreviousGradeLevel = -1;
    }

    /**
     * Redraws everything that depends on mStepIndex: the arrows, the counter, the native thumbnail
     * and the grades. For example, index 0 of 3 sentences shows "1/3" with the previous arrow
     * hidden and the next arrow visible.
     */
    private void updateSentenceGui()
    {
        /*Show the prev/next sentence arrows only where there is such a sentence*/
        if (mStepIndex > 0)
        {
            this.mPrevSentenceIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mPrevSentenceIcon.setVisibility(View.INVISIBLE);
        }
        if (mStepIndex < this.mUserBranches.length - 1)
        {
            this.mNextSentenceIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mNextSentenceIcon.setVisibility(View.INVISIBLE);
        }
        /*sentence count*/
        TextView numbering = (TextView)findViewById(R.id.sentence_numbering);
        numbering.setText(((this.mStepIndex + 1) + "/" + mUserBranches.length));

        Uri img = getNativeImageForPlayer(
                Session.CurrentLiveSession.SessionUnit,
                this.mUserBranches[this.mStepIndex].UserNode);
        this.mNativeMediaPlayer.setPlayerImage(img);

        // false: switching sentences draws the grade bar straight away, with no step-by-step
        // animation.
        refreshGrades(false);
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        Unit unit = Session.CurrentLiveSession.SessionUnit;

        // Sends the same "sentences" page view that the arrows send.
        SpAnalytics.trackPageView(getAnalyticsPageName());

        /*Find the thumbnail to show for the native media*/
        Uri img = getNativeImageForPlayer(unit, this.mUserBranches[this.mStepIndex].UserNode);
        this.mNativeMediaPlayer.setPlayerImage(img);

        // Audio input is started here and stopped in onPause, so it runs only while the activity
        // is in the foreground.
        TrainerApplication.startAudioInput();
    }

    @Override
    protected String getAnalyticsPageName()
    {
        return "sentences";
    }


    /**
     * Shows a non-cancelable "get ready" spinner, then runs one dialog step for the given entry on
     * a worker thread. On a positive score the step's result replaces the entry and the grades are
     * redrawn with animation.
     */
    private void doTryAgainFlow(UserDialogNodeScores step)
    {
        // Any earlier dialog is dismissed before its reference is overwritten, so it cannot be
        // left on screen with nothing able to close it.
        this.hideWaitDialog();
        this.mProgresDialog = new ProgressDialog(this);
        this.mProgresDialog.setIcon(R.drawable.icon_launcher);
        this.mProgresDialog.setTitle(getText(R.string.get_ready_title));
        this.mProgresDialog.setMessage(getText(R.string.get_ready_text));
        // The spinner can only be closed by code: showUserOptions hides it when the manager
        // reaches the option step, and the finally block below hides it otherwise.
        this.mProgresDialog.setCancelable(false);
        this.mProgresDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgresDialog.show();


        // Held in a final local so that the anonymous worker thread can use it.
        final AudioInputWorker audioInputWorker = TrainerApplication.getAudioInput();
        //Create a manager from an anonymous class so that we can override the
        //      'getUserSideOptions' method and return only the original spoken text.
        this.mStepManager = new InteractiveDialogStepManager(
                Session.CurrentLiveSession.SessionUnit,
                this,
                audioInputWorker,
                step.DeviceNode,
                Session.CurrentLiveSession.getSessionStoragePath(),
                1,
                1)
        {
            @Override
            protected DialogNodeUserSide[] getUserSideOptions(DialogNodeDeviceSide _unimportantStep)
            {
                //The 'step' local variable is referenced to the original user step.
                //in order to override the available options we ignore the device's
                //current step and only return the value that the user originally said.
                return new DialogNodeUserSide[]{step.UserNode};
            }
        };

        // doStep runs off the UI thread; each view update from here is posted back through
        // runOnUiThread.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The queue is stopped before the step and again in finally, so it is left
                    // stopped whether doStep returns or throws.
                    audioInputWorker.stopQueue();
                    UserDialogNodeScores scores = mStepManager.doStep();
                    // A skipped step, null scores and a score of zero or less are only logged; in
                    // each of these cases the earlier recording's entry and grades stay as they
                    // were.
                    if (mStepManager.isSkipped()) {
                        SpLog.i(TAG, "User canceled Try-Again flow");
                    } else {
                        if (scores == null) {
                            SpLog.w(TAG, "Try Again returned with no scores?!!!");
                        } else {
                            if (scores.SentenceScore <= 0) {
                                SpLog.w(TAG, "Can't recognize speech.");
                            } else {
                                SpLog.i(TAG, "'Try Again' returned with new scores.");
                                // Safe to index with mStepIndex here because the arrows were
                                // disabled when the flow started, so the index cannot change while
                                // the step runs.
                                mUserBranches[mStepIndex] = scores;
                                /*store the new answer in the live session as well*/
                                Session.CurrentLiveSession.replaceScores(scores);
                                SentenceAssessmentUiActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // true animates the current bar, and refreshGrades also
                                        // moves the old level into the history bars.
                                        refreshGrades(true);
                                    }
                                });
                            }
                        }
                    }
                }
                finally
                {
                    audioInputWorker.stopQueue();
                    SentenceAssessmentUiActivity.this.hideWaitDialog();
                    SentenceAssessmentUiActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Re-enabled on the UI thread after success and failure alike, since
                            // button state must only be changed there.
                            enableAllButtons();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Sets the buttons for the current entry, renders its words, moves the grade history along one
     * place and draws the bars. Three cases apply: a skipped answer disables every action;
     * recognised words (or allowRetryOnUnrecognized) enable them; anything else disables them.
     */
    private void refreshGrades(boolean animateCurrentGrade)
    {
        if (mUserBranches[mStepIndex].Skipped)
        {
            this.mUserPlayIcon.setEnabled(false);
            this.mShareUserAudioIcon.setEnabled(false);
            this.mTryAgainButton.setEnabled(false);
            this.mNativePlayIcon.setEnabled(false);

        }
        else if (this.mUserBranches[this.mStepIndex].WordsScores != null
            ||
            this.allowRetryOnUnrecognized() )
        {
            this.mNativePlayIcon.setEnabled(true);
            // Play and share depend on whether the recording file for this entry exists in session
            // storage.
            this.mUserPlayIcon.setEnabled(getUserRecordingFile().exists());
            this.mShareUserAudioIcon.setEnabled(getUserRecordingFile().exists());
            this.mTryAgainButton.setEnabled(true);
        }
        else
        {
            this.mNativePlayIcon.setEnabled(false);
            /*asr didn't recognize any words*/
            this.mUserPlayIcon.setEnabled(false);
            this.mShareUserAudioIcon.setEnabled(false);
            this.mTryAgainButton.setEnabled(false);
        }
        /*update user sentence display*/
        this.displayUserSentenceGrades();

        final ImageView currentGrade = (ImageView) this.findViewById(R.id.grade_bar_image);
        ImageView olderGrade = (ImageView) this.findViewById(R.id.grade_bar_image_older);
        ImageView olderOlderGrade = (ImageView) this.findViewById(R.id.grade_bar_image_older_older);

        // History shift example: after a sentence change the levels are -1,-1,-1, and a first
        // refresh at level 4 gives 4,-1,-1. A try-again at level 6 then gives 6,4,-1, so the older
        // bar shows 4.
        this.mPreviousPreviousGradeLevel = this.mPreviousGradeLevel;
        this.mPreviousGradeLevel = this.mCurrentGradeLevel;
        this.mCurrentGradeLevel = ScoreUtilities.convertAsrGradesToGuiBarRanges(this.mUserBranches[this.mStepIndex].SentenceScore);

        olderGrade.setImageResource(ScoreUtilities.getGradeBarResId(this.mPreviousGradeLevel, false));
        olderOlderGrade.setImageResource(ScoreUtilities.getGradeBarResId(this.mPreviousPreviousGradeLevel, false));

        if (animateCurrentGrade)
        {
            // Posts one runnable per level from 0 up to the current level, each delayed by
            // getGradeDelay, so the bar appears to fill up step by step. A level of -1 posts
            // nothing.
            for(int i = 0 ; i <= this.mCurrentGradeLevel ; ++i)
            {
                // Copied to a local so each runnable keeps its own level.
                int tempGrade = i;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        currentGrade.setImageResource(ScoreUtilities.getGradeBarResId(tempGrade, true));
                    }
                }, getGradeDelay(i));
            }
        }
        else
        {
            currentGrade.setImageResource(ScoreUtilities.getGradeBarResId(this.mCurrentGradeLevel, true));
        }
    }

    /**
     * Hook for subclasses: returning false disables the actions when no words were recognised.
     * This class always returns true, so the all-disabled branch of refreshGrades is reached here
     * only for skipped answers.
     */
    protected boolean allowRetryOnUnrecognized()
    {
        return true;
    }

    /**
     * Delay in ms before bar level gradeForRes is shown. Levels 0 and 1 wait 10 ms; level 2 waits
     * 100+100+40=240, level 3 waits 150+150+60=360, level 5 waits 250+150+100=500, and level 7
     * waits 350+150+120=620. The delays rise with the level, so the images appear in order.
     */
    private long getGradeDelay(int gradeForRes)
    {
        if (gradeForRes < 2)
        {
            return 10;
        }
        return 50*gradeForRes + 50*Math.min(3, gradeForRes) + 20*Math.min(6, gradeForRes);
    }

    /**
     * Builds an HTML page in a transparent div and loads it into the WebView: coloured scored
     * words, the target sentence when nothing was recognised, or the skipped text.
     */
    private void displayUserSentenceGrades()
    {
        String data = "<html><body><div style=\"background-color: transparent;font-family:Helvetica,Arial,sans-serif;font-size:%s;\">";

        // The %s placeholder takes the font size from a string resource.
        data = String.format(data, this.getString(R.string.html_font_size));

        if (!this.mUserBranches[this.mStepIndex].Skipped)
        {
            if (this.mUserBranches[this.mStepIndex].WordsScores != null)
            {
                // Each word gets its own font tag followed by a space: High level is green, Medium
                // is black, and any other level is red.
                for (ContentRecognizeResponse.WordGrade grade :
                        this.mUserBranches[this.mStepIndex].WordsScores)
                {
                    String word = "<font color=\"";

                    switch (ScoreUtilities.getWordScoreLevel(grade.SpGrade))
                    {
                        case High:
                            word += "#009900";
                            break;
                        case Medium:
                            word += "#000000";
                            break;
                        default:
                            word += "#BB0000";
                            break;
                    }

                    word += "\">";
                    word += grade.Word;
                    word += " </font>";

                    data += word;
                }
            }
            else
            {
                // No word scores: the sentence the user was meant to say is shown in black
                // instead.
                String text = getNoRecognitionText();
                data += "<font color=\"#000000\">" + text + "</font>";
            }
        }
        else
        {
            String text = getSkippedAnswerText();
            data += "<font color=\"#000000\">" + text + "</font>";
        }

        // The WebView only displays text, so it is cleared and all interaction on it is turned off
        // before the new page is loaded.
        mSentenceWebView.clearView();
        mSentenceWebView.setClickable(false);
        mSentenceWebView.setFocusable(false);
        mSentenceWebView.setLongClickable(false);
        mSentenceWebView.setSelected(false);
        data += "</div></body></html>";
        // A null base URL and UTF-8 encoding are used, since the page only carries inline markup
        // and text.
        mSentenceWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        mSentenceWebView.reload();
    }

    /**
     * Looks up the current user node's sentence text in StringsManager by unit id and sentence id.
     * Subclasses can override it.
     */
    protected String getNoRecognitionText()
    {
        StringsManager stringsManager = StringsManager.getInstance();
        String text = stringsManager.getString(Session.CurrentLiveSession.SessionUnit.Metadata.Id, this.mUserBranches[this.mStepIndex].UserNode.UserSentenceId);
        return text;
    }

    /**
     * Subclasses can override this to change the text shown for a skipped answer.
     */
    protected String getSkippedAnswerText()
    {
        return getString(R.string.skipped);
    }

    @Override
    protected void onPause()
    {
        // Stops every audio source in turn: the user's playback, the native media, a try-again in
        // progress, and then audio input.
        super.onPause();
        this.stopUserRecordingPlayback();
        if (this.mNativeMediaPlayer != null)
        {
            this.mNativeMediaPlayer.pauseMedia();
        }
        if (mStepManager != null)
        {
            // Ends the last manager created by a try-again; the reference itself is kept.
            this.mStepManager.endManager();
        }

        TrainerApplication.stopAudioInput();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The player is released on every destroy. The WebView is torn down only when the activity
        // is finishing.
        if (mNativeMediaPlayer != null)
        {
            mNativeMediaPlayer.release();
        }

        if (this.isFinishing())
        {
            if (mSentenceWebView != null)
            {
                // The WebView is removed from its parent layout before destroy is called on it.
                RelativeLayout sentenceLayout = (RelativeLayout) findViewById(R.id.sentence_assessment_layout);

                if (sentenceLayout != null)
                {
                    sentenceLayout.removeView(mSentenceWebView);
                }

                mSentenceWebView.destroy();
                mSentenceWebView = null;
            }
        }
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    protected void onUserClickedPrevious()
    {
        SpLog.d(TAG, "User pressed back on SentenceAssessment");
        // Backing out returns RESULT_CANCELED, whereas a missing session in onCreate returns
        // RESULT_OK.
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
        backwordSupport_overridePendingTransition(0, R.anim.zoom_out);
    }

    /**
     * Handles the three buttons registered with this listener: native play, user play and share.
     * Try-again and the arrows have their own listeners.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == this.mNativePlayIcon.getId())
        {
            // The native icon toggles: playing stops the media and restores the thumbnail and
            // buttons; otherwise playback starts.
            if (this.mNativeMediaPlayer.isPlaying())
            {
                SpLog.d(TAG, "onClick stop native playback");
                this.mNativeMediaPlayer.stopMedia();

                /*Restore the thumbnail of the native media*/
                Uri img = getNativeImageForPlayer(Session.CurrentLiveSession.SessionUnit,
                                                  this.mUserBranches[this.mStepIndex].UserNode);
                this.mNativeMediaPlayer.setPlayerImage(img);
                this.mNativePlayIcon.setImageResource(R.drawable.general_play_icon);
                this.mNativePlayIcon.getDrawable().mutate();
                this.enableAllButtons();
            }
            else
            {
                /*Start native media playback*/
                SpLog.d(TAG, "onClick start native playback");
                this.mNativePlayIcon.setImageResource(R.drawable.general_pause_icon);
                this.mNativePlayIcon.getDrawable().mutate();
                // The native icon stays enabled so the user can press it again to stop; every
                // other button is disabled until playback ends.
                this.disableAllButtons(this.mNativePlayIcon);

                DialogNodeUserSide userNode = this.mUserBranches[this.mStepIndex].UserNode;

                // The completion runnable restores the play icon and re-enables the buttons once
                // the native media finishes on its own.
                this.mNativeMediaPlayer.playMedia(userNode.NodeMedia, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        enableAllButtons();
                        mNativePlayIcon.setImageResource(R.drawable.general_play_icon);
                        mNativePlayIcon.getDrawable().mutate();
                    }
                }, null, null);
            }
        }
        else if (v.getId() == this.mUserPlayIcon.getId())
        {
            File userFile = getUserRecordingFile();
            SpLog.d(TAG, "onClick user playback:" + Uri.fromFile(userFile));

            // A non-null player means the recording is playing, so this press stops it; otherwise
            // playback starts and only the user icon stays enabled.
            if (this.mUserRecordingMediaPlayer != null)
            {
                this.stopUserRecordingPlayback();
                this.enableAllButtons();
            }
            else
            {
                this.setUserRecordingIcon(R.drawable.general_pause_icon);
                this.startPlayingUserRecording(userFile);
                this.disableAllButtons(this.mUserPlayIcon);
            }
       }
       else if(v.getId() == this.mShareUserAudioIcon.getId())
       {
           // Share event for analytics, with the unit id narrowed to int.
           SpAnalytics.onShare(SpAnalytics.ShareAction.Recording, (int) Session.CurrentLiveSession.SessionUnit.Metadata.Id);
           File userFile = getUserRecordingFile();
           SpLog.d(TAG, "onClick share user audio:" + Uri.fromFile(userFile));

           Intent intent = new Intent();
           intent.setAction(Intent.ACTION_SEND );
           intent.setType("audio/wave");

           intent.putExtra(Intent.EXTRA_SUBJECT,
                   getString(R.string.share_user_audio_file, getString(R.string.app_name)));

           String unitName = Session.CurrentLiveSession.SessionUnit.Metadata.Name;
           String sentenceText = StringsManager.getInstance().getString(Session.CurrentLiveSession.SessionUnit.Metadata.Id,
                   this.mUserBranches[this.mStepIndex].UserNode.UserSentenceId);
           // The share text combines the target sentence and the unit name; the recording file
           // itself goes in EXTRA_STREAM.
           intent.putExtra(Intent.EXTRA_TEXT,
                   getString(R.string.share_user_audio_file_with_unit_name_and_sentence_text, sentenceText, unitName));

           intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(userFile));
           try
           {
               // If nothing on the device can handle the share, the user gets a toast instead of
               // an exception.
               this.startActivity(Intent.createChooser(intent, this.getText(R.string.share_user_audio)));
           }
           catch (ActivityNotFoundException e)
           {
               Toast.makeText(this.getApplicationContext(), R.string.no_way_to_share,Toast.LENGTH_LONG).show();
           }
       }
    }

    /**
     * Thumbnail fallback order: the node's Image, then its StartImage, then the unit's poster
     * image file.
     */
    private Uri getNativeImageForPlayer(Unit unit, DialogNodeUserSide userNode)
    {
        Uri img;
        if (userNode.NodeMedia.Image != null)
        {
            img = userNode.NodeMedia.Image;
        }
        else
        {
            if (userNode.NodeMedia.StartImage != null)
            {
                img = userNode.NodeMedia.StartImage;
            }
            else
            {
                img = Uri.fromFile(new File(unit.Metadata.PosterImage));
            }
        }
        return img;
    }


    //<editor-fold desc="DialogFlowUi implementation">
    /*Most DialogFlowUi callbacks complete immediately, since this activity only reviews answers.*/
    @Override
    public void clearUserOptions(OnOperationCompletedListener callback)
    {
        // The callback is still delivered on the UI thread, even though nothing is cleared here.
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                callback.onOperationCompleted();
            }
        });
    }

    @Override
    public void doneFlow(boolean flowCanceled)
    {
        /*NOOP*/
    }

    @Override
    public IBinder getWindowToken()
    {
        // The token of a view in this activity's window stands in for the whole window.
        return this.mNativePlayIcon.getWindowToken();
    }

    @Override
    public void highlightUserOption(int index, OnOperationCompletedListener callback)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                callback.onOperationCompleted();
            }
        });
    }

    /**
     * Set and cleared from the recording callbacks and read by the polling thread in
     * notifyRecordingReady; volatile makes a change visible to that loop.
     */
    private volatile boolean mInputAvailable = false;

    @Override
    public void notifyRecordingDone()
    {
        // Clearing the flag ends the polling loop, which then resets the bar and hides the record
        // icon.
        mInputAvailable = false;
    }

    @Override
    public void notifyRecordingReady()
    {

        final ImageView inputBar = (ImageView)this.findViewById(R.id.input_feedback_bar_image);
        final ImageView recIcon = (ImageView)this.findViewById(R.id.speak_feedback_record_icon);

        // Set before the thread starts so that the loop's first check sees it.
        mInputAvailable = true;
        new Thread()
        {
            @Override
            public void run()
            {
                SentenceAssessmentUiActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        recIcon.setVisibility(View.VISIBLE);
                        recIcon.setImageResource(R.drawable.recording_dot_on_icon);
                    }
                });

                // The record dot blinks with a counter taken mod 20: values 0–9 show it on and
                // 10–19 show it off. At one tick per 50 ms, each phase lasts about 500 ms.
                int showRecIndex = 0;
                while(mInputAvailable)
                {
                    ++showRecIndex;

                    final int currentShowRecIndex = showRecIndex%20;


                    SentenceAssessmentUiActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The input level image comes from AudioInputWorker's static level, so
                            // it tracks whatever input is running.
                            int resId = AudioInputWorker.getInputAudioLevelResourceId();
                            inputBar.setImageResource(resId);

                            if (currentShowRecIndex < 10)
                            {
                                recIcon.setImageResource(R.drawable.recording_dot_on_icon);
                            }
                            else
                            {
                                recIcon.setImageResource(R.drawable.recording_dot_off_icon);
                            }
                        }
                    });

                    try
                    {
                        // Sets the refresh rate to about 20 updates per second.
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Runs once the flag is cleared: the level bar is emptied and the record dot
                // hidden.
                SentenceAssessmentUiActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        inputBar.setImageResource(R.drawable.sentence_bar_empty);
                        recIcon.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }.start();
    }

    @Override
    public void runForMe(Runnable runnable)
    {
        runOnUiThread(runnable);
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence message, AlertDialogButtonListener listener, int buttonsFlag)
    {
        // The single-icon overload uses the launcher icon.
        showAlertDialog(R.drawable.icon_launcher, title, message, listener, buttonsFlag);
    }

    @Override
    public void showAlertDialog(final int icon, final CharSequence title, final CharSequence message, final AlertDialogButtonListener listener, final int buttonsFlags)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The popup shows for 3200 ms. The listener is called at once with 2 (cancel), so a
                // failed try keeps the earlier recording and score, without waiting for user input.
                PopupsCreator.showPopup(SentenceAssessmentUiActivity.this, icon, title, message, PopupsCreator.POPUP_DISMISS_AUTO_LONG);
                if (listener != null)
                {

                    listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG);
                }
            }
        });

    }

    @Override
    public void showSentenceScore(int sentenceScore, OnOperationCompletedListener callback)
    {
        // The score is not drawn here; grades are shown by refreshGrades after doTryAgainFlow
        // replaces the entry.
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                callback.onOperationCompleted();
            }
        });
    }

    @Override
    public void showUserOptions(DialogNodeUserSide[] options, OnOperationCompletedListener callback)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Hides the try-again spinner as soon as the manager reaches the point of showing
                // options.
                SentenceAssessmentUiActivity.this.hideWaitDialog();
                callback.onOperationCompleted();
            }
        });

    }

    /**
     * Can be called more than once: it dismisses the dialog if one exists and always clears the
     * reference.
     */
    private void hideWaitDialog()
    {
        if(this.mProgresDialog != null)
        {
            this.mProgresDialog.dismiss();
        }

        this.mProgresDialog = null;
    }


    @Override
    public void showMedia(Media media, Subtitle[] subtitles, int stepIndexZeroBased, int totalSteps, MediaProgressNotification listener, OnOperationCompletedListener callback)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // No media is played here. Completion, about-to-end and ended are all reported at
                // once so the manager can move on.
                callback.onOperationCompleted();
                listener.onVideoAboutToEnd();
                listener.onVideoEnded();
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="UserRecorderPlayback">
    private File getUserRecordingFile()
    {
        // The recording for the current entry lives in the session storage directory, under the
        // filename that the entry reports.
        return new File(
                Session.CurrentLiveSession.getSessionStoragePath(),
                this.mUserBranches[this.mStepIndex].getUserRecordingFilename());
    }

    private void startPlayingUserRecording(File audioFile)
    {
        SpLog.d(TAG, "Start user recording playback:" + Uri.fromFile(audioFile));
        // MediaPlayer.create returns null when the file cannot be prepared; in that case a toast
        // is shown and the UI is reset as if playback had stopped.
        this.mUserRecordingMediaPlayer = MediaPlayer.create(this.getApplicationContext(), Uri.fromFile(audioFile));
        if (this.mUserRecordingMediaPlayer == null)
        {
            Toast.makeText(this.getApplicationContext(), "Unable to play user recording!", Toast.LENGTH_LONG).show();
            this.stopUserRecordingPlayback();
        }
        else
        {
            // On natural completion the player is released and the play icon and buttons are
            // restored.
            this.mUserRecordingMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    SentenceAssessmentUiActivity.this.stopUserRecordingPlayback();
                }
            });
            this.mUserRecordingMediaPlayer.start();
        }
    }

    private void stopUserRecordingPlayback()
    {
        SpLog.d(TAG, "Stop user recording playback");
        // The UI reset is posted to the UI thread because this method is also called from the
        // completion listener and from onPause.
        this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setUserRecordingIcon(R.drawable.general_play_icon);
                        enableAllButtons();
                    }
                }
        );
        // Stops and releases the player and then clears the field, which is what onClick checks to
        // tell whether playback is active.
        if (this.mUserRecordingMediaPlayer != null)
        {
            this.mUserRecordingMediaPlayer.stop();
            this.mUserRecordingMediaPlayer.release();
        }
        this.mUserRecordingMediaPlayer = null;
    }

    /**
     * Swaps the play/pause image on the user-recording button.
     */
    private void setUserRecordingIcon(int resId)
    {
        ImageView play = ((ImageView) findViewById(R.id.play_user_image));
        play.setImageResource(resId);
    }

    //</editor-fold>

    private void disableAllButtons(ImageView keepEnabledImageView)
    {
        // Disables every action button except the one passed in, which is set enabled; passing
        // null disables them all.
        disableImageView(keepEnabledImageView, this.mNativePlayIcon);
        disableImageView(keepEnabledImageView, this.mTryAgainButton);
        disableImageView(keepEnabledImageView, this.mUserPlayIcon);
        disableImageView(keepEnabledImageView, this.mShareUserAudioIcon);
        disableImageView(keepEnabledImageView, this.mNextSentenceIcon);
        disableImageView(keepEnabledImageView, this.mPrevSentenceIcon);
    }

    /**
     * Compares by reference, so only the exact view passed in is kept enabled; invalidate makes
     * the view redraw in its new state.
     */
    private void disableImageView(ImageView keepEnabledImageView, ImageView otherView)
    {
        if(otherView != keepEnabledImageView)
        {
            otherView.setEnabled(false);
        }
        else
        {
            otherView.setEnabled(true);
        }
        otherView.invalidate();
    }

    /**
     * Enables every button, then sets play and share again from whether this entry's recording
     * file exists. The arrows' visibility is managed separately in updateSentenceGui.
     */
    private void enableAllButtons()
    {
        this.mNativePlayIcon.setEnabled(true);
        this.mTryAgainButton.setEnabled(true);
        this.mUserPlayIcon.setEnabled(true);
        this.mShareUserAudioIcon.setEnabled(true);
        this.mNextSentenceIcon.setEnabled(true);
        this.mPrevSentenceIcon.setEnabled(true);

        this.mUserPlayIcon.setEnabled(this.getUserRecordingFile().exists());
        this.mShareUserAudioIcon.setEnabled(this.getUserRecordingFile().exists());

    }
}
