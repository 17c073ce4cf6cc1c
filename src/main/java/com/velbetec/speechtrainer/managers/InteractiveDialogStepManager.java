/*
 * Runs one interactive dialog step on the calling thread: it checks connectivity, has the UI play
 * the device-side media, and once the video nears its end builds the audio pipeline (input,
 * splitter, encoder, disk writer) and sends a recognize request over the channel from
 * RecognizerChannelProvider. The server's streaming request creates the RTP sender, and the
 * video-ended and sender-ready events meet in showUserSentencesIfAllIsReady, which starts the
 * workers and shows the user options. A recognized answer is scored, while a failure asks the user
 * to skip, retry, cancel or read tips, and any retry re-enters step0 from step3. Flags shared with
 * callback threads are guarded by mRecognizingStartMonitor, and each UI request blocks until
 * onOperationCompleted wakes mUiOperationInProgressMonitor.
 */
package com.velbetec.speechtrainer.managers;

import android.app.Activity;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.FailedRecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.SuccessRecognizeOptionResponse;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.helpers.ConnectionTester;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioDataSplitter;
import com.velbetec.speechtrainer.workers.AudioInputWorker;
import com.velbetec.speechtrainer.workers.DiskWriterWorker;
import com.velbetec.speechtrainer.workers.EncodingWorker;
import com.velbetec.speechtrainer.workers.RtpAudioSendingWorker;

import java.io.File;
import java.io.IOException;

/**
 * Usual implementation of a dialog step
 * This implementation has an MRCP communication and consists of 2 phases:
 *    - the first phase video is playing
 *    - the second phase user tries to speak some sentences he saw in the first phase
 */
public class InteractiveDialogStepManager implements DialogStepManager {

  //region Constants
  private static final String SELF_RECORDING_FILE_NAME = "me_speaks.tmp";
  private static final String TAG = "SP_ST DialogStepManager";

  //endregion

  //region Fields
  private final Object mUiOperationInProgressMonitor = new Object();
  /**
   * Set by the skip button in onFailedRecognition; after it, step2 builds placeholder scores and
   * step3 keeps the recording and ends instead of retrying.
   */
  protected boolean mSkipRequested = false;
  /**
   * Set by endManager, by the cancel button and by setup failures in step2; when true at step3 the
   * scores are cleared and the step ends without a retry. doStep and the tips button reset it.
   */
  private boolean mCanceled = false;

  /**
   * This field and the three worker fields below belong to the current attempt;
   * stopRecognizeWorkers hands them to a background stop thread and nulls them so the next attempt
   * starts with fresh workers.
   */
  private DiskWriterWorker mDiskWriter;

  private AudioDataSplitter mAudioSpliter;
  private EncodingWorker mEncoder;
  /**
   * Created only in onMrcpAudioStreamingRequired from whatever mEncoder holds then, so it depends
   * on step2 having built the encoder first.
   */
  private RtpAudioSendingWorker mSender;

  /**
   * Guards the video, sender and options flags, and is notified when the video nears its end or
   * the manager is ended, so waitForVideoToBeAlmostDone can re-check.
   */
  private final Object mRecognizingStartMonitor = new Object();
  private final int mStepIndex;
  private final int mTotalStepsCount;
  private final String mAudioFileFolder;
  protected final long mUnitId;
  private File mTargetRecordingFile;
  private boolean mVideoEnded;
  private boolean mRtpSenderReady;
  /**
   * Keeps the two callers of showUserSentencesIfAllIsReady from starting the workers and showing
   * the options twice.
   */
  private boolean mUserOptionsShowed;
  /**
   * onVideoEnded sets this as well, so recognition still starts if the UI never reports
   * about-to-end.
   */
  private boolean mVideoAboutToEnd;
  private ConnectionTester mConnectionTester;
  /**
   * Set by a successful recognition or a skip after failure, cleared on cancel; doStep returns it.
   */
  protected UserDialogNodeScores mScores = null;

  protected final DialogFlowUi mUi;
  protected final DialogNodeUserSide[] mCurrentDialogStepOptions;
  protected final DialogNodeDeviceSide mCurrentDialogStep;
  private AudioInputWorker mAudioInputWorker;

  //endregion

  //region Constructor

  public InteractiveDialogStepManager(
      Unit unit,
      DialogFlowUi ui,
      AudioInputWorker audioInputWorker,
      DialogNodeDeviceSide step,
      String sessionStoragePath,
      int totalStepsCount,
      int stepIndex) {
    mAudioInputWorker = audioInputWorker;
    mUi = ui;
    // The UI object must also be an Activity, otherwise this cast throws ClassCastException.
    mConnectionTester = new ConnectionTester((Activity) mUi);
    mUnitId = unit.Metadata.Id;
    mTotalStepsCount = totalStepsCount;
    mStepIndex = stepIndex;
    mCurrentDialogStep = step;

    // These options are what gets shown and recognized, and the server's sentence index points
    // into this array.
    mCurrentDialogStepOptions = getUserSideOptions(mCurrentDialogStep);

    mAudioFileFolder = sessionStoragePath;

    // Keeps audio input paused until showUserSentencesIfAllIsReady starts its queue.
    mAudioInputWorker.stopQueue();
  }

  /**
   * Hook for subclasses to choose the offered options; step1 still picks its branch from
   * step.UserOptions directly, not from this result.
   */
  protected DialogNodeUserSide[] getUserSideOptions(DialogNodeDeviceSide step)
  {
    return step.UserOptions;
  }

  //endregion

  //region IDialogStepManager implementation

  /**
   * Perform the step to show the video and ask user to repeat some sentence
   * This is a blocking method until user performs the step
   * @return User score for the performed action
   */
  public UserDialogNodeScores doStep() {
    try {
      mUi.runForMe(new Runnable() {
        public void run() {
          mUi.setKeepScreenOn(true);
        }
      });
      // Cleared so a manager ended earlier can run again; step0 then blocks through every retry
      // before mScores is read.
      mCanceled = false;
      step0_initiateState();
      return mScores;
    } finally {
      // Runs on normal return and on exceptions, so the UI always leaves its recording state and
      // lets the screen sleep.
      mUi.notifyRecordingDone();
      mUi.runForMe(new Runnable() {
        public void run() {
          mUi.setKeepScreenOn(false);
        }
      });
    }
  }

  /**
   * Interrupt current step execution
   */
  public void endManager() {
    // Set before the notify below, so a wakened waitForVideoToBeAlmostDone sees the cancel and
    // returns, and step2's checks after each blocking call end the step.
    mCanceled = true;
    SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Canceled, 0);
    synchronized (mRecognizingStartMonitor) {
      mRecognizingStartMonitor.notifyAll();
    }

    // Worker teardown and stopping the recognize request run on their own thread, so endManager
    // returns without waiting for them.
    new Thread() {
      @Override
      public void run() {
        stopRecognizeWorkers();
        RecognizerChannelProvider.getChannel().stopRecognize();
      }
    }.start();
  }

  //endregion

  //region Steps
  private void step0_initiateState() {
    // Resets per-attempt flags, since step3 re-enters here for a retry; mScores and mCanceled are
    // not touched.
    mVideoEnded = false;
    mRtpSenderReady = false;
    mUserOptionsShowed = false;
    mSkipRequested = false;
    mVideoAboutToEnd = false;

    boolean haveConnection;
    // Each branch breaks, so the test runs once per call; repeated attempts come from step3
    // calling back into this method.
    for(;;) {
      haveConnection = mConnectionTester.startTest(true);
      if (!haveConnection) {
        // Without a connection the flow is ended through the UI and doStep returns mScores as it
        // stood.
        mUi.doneFlow(true);
        break;
      }
      else {
        step1_showServerSideVideo();
        break;
      }
    }
  }

  private void step1_showServerSideVideo() {
    final Media media = mCurrentDialogStep.NodeMedia;
    if(mCurrentDialogStep.UserOptions != null && mCurrentDialogStep.UserOptions.length > 0) {
      waitForUiOperationToComplete(new Runnable() {
        public void run() {
          // The manager is passed both as progress listener and as operation callback; progress
          // values are doubled, so step 3 of 5 is sent as 6 of 10.
          mUi.showMedia(
              media,
              mCurrentDialogStep.DeviceSentences,
              mStepIndex * 2,
              mTotalStepsCount * 2,
              InteractiveDialogStepManager.this,
              InteractiveDialogStepManager.this);
        }
      });

      // Called while the video may still be playing; step2 itself blocks until the video is almost
      // done.
      step2_startRecognizeResources();
    }
    else {
      final Object waiter = new Object();
      SpLog.d(TAG, "No user side sentences. Device side was the last.");

      // The waiter lock is held from before showMedia until wait releases it, so an early
      // onVideoEnded blocks on the lock and its notify can't be lost.
      synchronized (waiter) {
        // This case is handled in a special way because we dont wait to recognizing to start.
        // If the media item has no user sentences we just show the video and we're done.

        waitForUiOperationToComplete(new Runnable() {
          public void run() {
            //noinspection ConstantConditions
            mUi.showMedia(
                media,
                mCurrentDialogStep.DeviceSentences,
                mStepIndex * 2,
                mTotalStepsCount * 2,
                new MediaProgressNotification() {
                  public void onVideoEnded() {
                    synchronized (waiter) {
                      waiter.notifyAll();
                    }
                  }

                  public void onVideoAboutToEnd() {
                    // unneeded
                  }
                },
                InteractiveDialogStepManager.this);
          }
        });

        try {
          // Returns only after onVideoEnded; nothing is recognized or scored on this path.
          waiter.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void step2_startRecognizeResources() {
    boolean networkError = false;
    SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Started, (int) mUnitId);

    // Clears workers left by a previous attempt before new ones are created.
    stopRecognizeWorkers();

    // Recording goes to a fixed temporary name in the session folder and is renamed in step3 only
    // once scores exist.
    File tempRecordingFile = new File(
        mAudioFileFolder,
        SELF_RECORDING_FILE_NAME);
    mTargetRecordingFile = null;
    try
    {
      // Registered before the recognize request so the server's streaming and start-of-input
      // events reach this manager.
      RecognizerChannelProvider.getChannel().setMrcpClientEventsListner(InteractiveDialogStepManager.this);

      // Prepare audio input
      if(mCanceled) return;

      // The splitter feeds two consumers: the encoder takes its audio data for RTP sending and the
      // disk writer takes its byte data.
      mAudioSpliter = new AudioDataSplitter(mAudioInputWorker);
      try {
        mEncoder = new EncodingWorker(mAudioSpliter.getAudioData());
      } catch (UnsatisfiedLinkError ex) {
        // Marked canceled, so the step3 call in finally ends the step instead of restarting it.
        mCanceled = true;
        ex.printStackTrace();
        SpLog.e(TAG, "Failed to create audio encoder. Error:" + ex.getMessage());
        return;
      }
      try {
        mDiskWriter = new DiskWriterWorker(
            mAudioSpliter.getBytesData(),
            tempRecordingFile);
      } catch (IOException ex) {
        // No network error: the recording can't be written, so the step ends showing why.
        mCanceled = true;
        throw new IllegalStateException(ex.getMessage(), ex);
      }

      // Wait for video to be almost ended accoridng to the contract of this class.
      waitForVideoToBeAlmostDone();

      // Early returns still pass through finally, where step3 sees mCanceled and ends the step.
      if(mCanceled) return;

      RecognizeOption[] currentStepOptions = createRecognizeOptions(mCurrentDialogStepOptions);
      String[] sentences = extractAnalyticsSentencesString(currentStepOptions);
      // The returned response drives everything below; a null result is treated as a network
      // error.
      RecognizeOptionResponse recognizedOption = (RecognizerChannelProvider.getChannel()).recognizeRequest(currentStepOptions);

      if(mCanceled) return;

      mUi.notifyRecordingDone();

      // The pipeline is torn down as soon as a response arrives, before results are shown.
      stopRecognizeWorkers();

      // A skip requested during recognition ends the attempt unscored; step3 then returns without
      // retrying.
      if(mSkipRequested) {
        return;
      }

      if (recognizedOption == null) {
        // No option is recognized. This can happen if - s.a. - disconnection between this mobile device and the remote server happened.
        networkError = true;
        SpLog.i(TAG, "No recognized option!");
      }
      else if(recognizedOption instanceof SuccessRecognizeOptionResponse)
      {
        SuccessRecognizeOptionResponse actualResponse = (SuccessRecognizeOptionResponse)recognizedOption;

        SpLog.d(TAG, "Got recognize response index: " + actualResponse.getSentenceIndex() + " and score Score: " + actualResponse.getSentenceScore());
        onRecognitionSuccessful(actualResponse);
        // The final recording name comes from the scores, so onRecognitionSuccessful has to set
        // mScores first.
        mTargetRecordingFile = new File(mAudioFileFolder, mScores.getUserRecordingFilename());
      }
      else
      {
        FailedRecognizeOptionResponse actualResponse = (FailedRecognizeOptionResponse)recognizedOption;
        SpAnalytics.onAsrRecognitionFailed(sentences, actualResponse.getCompletionCause().toString(), TrainerApplication.getConfig().getSipServerAddress());

        waitForUiOperationToComplete(new Runnable() {
          public void run() {
            mUi.clearUserOptions(InteractiveDialogStepManager.this);
          }
        });

        onFailedRecognition(actualResponse);
        // Placeholder scores use the first option, score -1 and no word scores, with true as the
        // last argument where success passes false.
        if (mSkipRequested) {
          mScores = new UserDialogNodeScores(mCurrentDialogStep, mCurrentDialogStepOptions[0], -1, null, true);
          mTargetRecordingFile = new File(mAudioFileFolder, mScores.getUserRecordingFilename());
        }
      }
    }
    catch (IOException e) {
      // An IOException reaching here counts as a network error, so step3 recreates connections and
      // retries.
      e.printStackTrace();
      networkError = true;
    }
    catch (Exception e){
      // Other failures, including the wrapped disk-writer error and an interrupted choice dialog,
      // are shown in an alert; unless mCanceled was set, step3 then retries.
      mUi.notifyRecordingDone();
      e.printStackTrace();
      mUi.showAlertDialog(
          mUi.getApplicationContext().getText(R.string.error_oops_title),
          e.getMessage(),
          null,
          DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_OK_FLAG);
    } finally {
      // step3 runs after every path through step2, early returns included, so it alone decides
      // between ending and retrying.
      mUi.notifyRecordingDone();
      step3_finishUserStep(tempRecordingFile, mTargetRecordingFile, networkError);
    }
  }

  private String[] extractAnalyticsSentencesString(RecognizeOption[] currentStepOptions) {
    // Index-aligned copy of the option sentences, used only in the failure analytics report.
    String[] sentences = new String[currentStepOptions.length];
    for (int sentenceIndex = 0; sentenceIndex < sentences.length; sentenceIndex++) {
      sentences[sentenceIndex] = currentStepOptions[sentenceIndex].getSentenceForRecognize();
    }
    return sentences;
  }

  /**
   * Highlight and score display are each waited for in turn before scores are built. The response
   * index maps into mCurrentDialogStepOptions because createRecognizeOptions numbered options by
   * position: with options A, B, C and index 1, B is highlighted, stored in the scores and
   * reported to analytics.
   */
  protected void onRecognitionSuccessful(final SuccessRecognizeOptionResponse recognizedOption) {
    // Hilight correct user sentence
    waitForUiOperationToComplete(new Runnable() {
      public void run() {
        mUi.highlightUserOption(recognizedOption.getSentenceIndex(), InteractiveDialogStepManager.this);
      }
    });

    // Show score
    waitForUiOperationToComplete(new Runnable() {
      public void run() {
        mUi
            .showSentenceScore(
                recognizedOption.getSentenceScore(),
                InteractiveDialogStepManager.this);
      }
    });

    DialogNodeUserSide selectedUserOption = mCurrentDialogStepOptions[recognizedOption.getSentenceIndex()];
    mScores = new UserDialogNodeScores(
        mCurrentDialogStep,
        selectedUserOption,
        recognizedOption.getSentenceScore(),
        recognizedOption.getWordsScores(),
        false);

    SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Recognized, selectedUserOption.NodeId);
    SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Scored, mScores.SentenceScore);
  }

  /**
   * Blocks the step thread until a button wakes selectorWaiter, leaving the choice in
   * mSkipRequested or mCanceled; with neither set, step3 retries. Holding the lock while the
   * dialog opens keeps a quick press from notifying before the wait begins.
   */
  protected void onFailedRecognition(final FailedRecognizeOptionResponse actualResponse) throws InterruptedException {
    // No recognize, ask the user how to go on and wait for the choice
    final Object selectorWaiter = new Object();
    //noinspection SynchronizationOnLocalVariableOrMethodParameter
    synchronized (selectorWaiter) {
      CharSequence title = mUi.getApplicationContext().getText(R.string.error_oops_title);
      CharSequence body;
      int buttons;
      int imageResource;

      // Button flags: 2 = cancel, 4 = skip, 8 = retry, 16 = tips
      switch(actualResponse.getCompletionCause())
      {
        case MrcpCantRecognize:
          imageResource = -1;
          body = mUi.getApplicationContext().getText(R.string.error_connection_error_try_again_recognize_error);
          buttons = DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG | DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG | DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG;
          break;

        case MrcpNoInputTimeout:
          imageResource = R.drawable.network_quality_bad;
          body = mUi.getApplicationContext().getText(R.string.error_connection_error_try_again_network_no_input_error);
          buttons = DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG | DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG;
          break;

        default:
          imageResource = -1;
          body = mUi.getApplicationContext().getText(R.string.error_connection_error_try_again_unknown_error);
          buttons = DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG | DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG | DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG;
          break;
      }

      mUi.showAlertDialog(imageResource,title,body,new DialogFlowUi.AlertDialogButtonListener() {
        public void onAlertDialogButtonPressed(int id) {
          //noinspection MagicConstant
          switch (id) {
            case BUTTON_ID_SKIP_FLAG:
              mSkipRequested = true;
              SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Skipped, 0);

              //noinspection SynchronizationOnLocalVariableOrMethodParameter
              synchronized (selectorWaiter) {
                selectorWaiter.notifyAll();
              }
              break;

            case BUTTON_ID_CANCEL_FLAG:
              // Cancel makes step3 clear the scores and end the step.
              mCanceled = true;
              SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Canceled, 0);

              //noinspection SynchronizationOnLocalVariableOrMethodParameter
              synchronized (selectorWaiter) {
                selectorWaiter.notifyAll();
              }
              break;

            case BUTTON_ID_RETRY_FLAG:
              // Retry changes neither flag, so step3 falls through to step0.
              SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Retried, 0);
              //noinspection SynchronizationOnLocalVariableOrMethodParameter
              synchronized (selectorWaiter) {
                selectorWaiter.notifyAll();
              }
              break;

            case BUTTON_ID_TIPS_FLAG:
              // Tips opens a second dialog whose button wakes the waiter; with no cancel or skip
              // set, the step then retries.
              mCanceled = false;
              SpAnalytics.onSpeaking(SpAnalytics.SpeakingAction.Tips, 0);

              mUi.showAlertDialog(
                  mUi.getApplicationContext().getText(R.string.speaking_tips_title),
                  mUi.getApplicationContext().getText(R.string.speaking_tips),
                  new DialogFlowUi.AlertDialogButtonListener() {
                    public void onAlertDialogButtonPressed(int id) {
                      //noinspection SynchronizationOnLocalVariableOrMethodParameter
                      synchronized (selectorWaiter) {
                        selectorWaiter.notifyAll();
                      }
                    }
                  },
                  DialogFlowUi.AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG);
              break;
          }
        }
      }, buttons);

      // Ids matched by no case above wake nothing, so the step keeps waiting here.
      selectorWaiter.wait();
    }
  }

  private void step3_finishUserStep(
          File tempRecordingFile,
          File targetRecordingFile,
          boolean networkError) {

    // Fields already nulled by an earlier stop leave nothing more to stop.
    stopRecognizeWorkers();

    if(mCanceled) {
      SpLog.i(TAG, "User canceled");
      mScores = null;
    }
    else {
      if(networkError) {
        // A network error rebuilds the channel's connections and clears the options, then falls
        // through to the retry below.
        RecognizerChannelProvider.getChannel().recreateConnections();
        waitForUiOperationToComplete(new Runnable() {
          public void run() {
            mUi.clearUserOptions(InteractiveDialogStepManager.this);
          }
        });
      }
      else {
        // A scored or skipped step keeps its recording under the final name
        if (targetRecordingFile != null) {
          // A failed rename is only logged; the step still ends with its scores.
          if(tempRecordingFile.renameTo(targetRecordingFile)) {
            SpLog.d(TAG, "Renamed recording to: " + targetRecordingFile);
          }
          else {
            SpLog.e(TAG, "Failed renameing '" + tempRecordingFile + "' to '" + targetRecordingFile + "'!");
          }
          // A kept recording ends the step with mScores in place.
          return;
        }

        if(mSkipRequested) {
          return;
        }
      }

      // Retry from beginning
    step0_initiateState();
    }
  }

  //endregion

  //region IMediaManagerCallbacks implementation

  public boolean isCanceled() {
    return mCanceled;
  }

  public boolean isSkipped() {
    return mSkipRequested;
  }

  /**
   * Wakes the thread waiting in waitForUiOperationToComplete; that wait has no timeout, so each
   * requested operation needs this call.
   */
  public void onOperationCompleted() {
    //noinspection SynchronizationOnLocalVariableOrMethodParameter
    synchronized (mUiOperationInProgressMonitor) {
      mUiOperationInProgressMonitor.notifyAll();
    }
  }

  //endregion

  //region Internal Helpers

  protected RecognizeOption[] createRecognizeOptions(DialogNodeUserSide[] currentDialogStepOptions) {
    // Each option is tagged with its position, which the server returns as the sentence index.
    RecognizeOption[] options = new RecognizeOption[currentDialogStepOptions.length];
    for (int i = 0; i < options.length; i++) {
      DialogNodeUserSide currentOption = currentDialogStepOptions[i];
      // Sentence text is looked up by unit id and the option's sentence id.
      String userSentence = StringsManager.getInstance().getString(mUnitId, currentOption.UserSentenceId);
      options[i] = new RecognizeOption(userSentence, i);
    }
    return options;
  }

  private void stopRecognizeWorkers() {
    SpLog.d(TAG, "Stopping workers....");

    // Pause audio input
    SpLog.d(TAG, "Stopping workers.... (pausing input)");
    // Input is paused on the calling thread, before the slower worker stops run in the background.
    mAudioInputWorker.stopQueue();

    // Fields are taken and nulled here, so a new attempt can create workers while the old ones
    // stop, in the order splitter, encoder, sender, disk writer.
    final AudioDataSplitter audioSpliter = mAudioSpliter;
    mAudioSpliter = null;
    final EncodingWorker encoder = mEncoder;
    mEncoder = null;
    final RtpAudioSendingWorker sender = mSender;
    mSender = null;
    final DiskWriterWorker diskWriter = mDiskWriter;
    mDiskWriter = null;

    new Thread()
    {
      public void run() {
        // Stop audio processing
        if (audioSpliter != null) {
          SpLog.d(TAG, "Stopping workers.... (splitter)");
          audioSpliter.stop();
        }

        if (encoder != null) {
          SpLog.d(TAG, "Stopping workers.... (encoder)");
          encoder.stop();
        }

        if (sender != null) {
          SpLog.d(TAG, "Stopping workers.... (sender)");
          sender.stop();
        }

        if (diskWriter != null) {
          SpLog.d(TAG, "Stopping workers.... (disk)");
          diskWriter.stop();
        }

        SpLog.d(TAG, "Workers stopped");
      }
    }.start();
  }

  /**
   * Runs the request while holding the monitor and then waits, so onOperationCompleted can't
   * notify before the wait starts; an interrupt is logged and the method returns.
   */
  protected void waitForUiOperationToComplete(Runnable runnable) {
    SpLog.d(TAG, "Waiting for UI to complete operation....");
    //noinspection SynchronizationOnLocalVariableOrMethodParameter
    synchronized (mUiOperationInProgressMonitor) {
      runnable.run();
      try {
        mUiOperationInProgressMonitor.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    SpLog.d(TAG, "UI operation complete.");
  }

  //endregion

  //region MRCP Server events

  public void onMrcpAudioStreamingRequired(RtpSocket rtpSocket) {
    SpLog.d(TAG, "Mrcp server requested audio to be transmitted");
    // The sender joins the current encoder to the server's RTP socket; it is started later, in
    // showUserSentencesIfAllIsReady.
    mSender = new RtpAudioSendingWorker(mEncoder, rtpSocket);

    SpLog.d(TAG, "RTP is ready");

    synchronized (mRecognizingStartMonitor) {
      mRtpSenderReady = true;
    }
    showUserSentencesIfAllIsReady();
  }

  /**
   * Called from both the sender-ready and video-ended events; the check runs on a new thread
   * because it blocks on the UI while holding mRecognizingStartMonitor, letting the event
   * callbacks return at once.
   */
  private void showUserSentencesIfAllIsReady() {
    SpLog.d(TAG, "showUserSentencesIfAllIsReady");

    new Thread() {
      @Override
      public void run() {
        SpLog.d(TAG, "showUserSentencesIfAllIsReady run");

        synchronized (mRecognizingStartMonitor) {
          SpLog.d(TAG, "showUserSentencesIfAllIsReady passed lock " +
              "mVideoEnded " + mVideoEnded + " " +
              "mRtpSenderReady " + mRtpSenderReady + " " +
              "mUserOptionsShowed " + mUserOptionsShowed + " " +
              "mCanceled " + mCanceled);

          // Whichever of the two events arrives second starts the pipeline; mUserOptionsShowed
          // makes any later pass a no-op.
          if (mVideoEnded && mRtpSenderReady && !mUserOptionsShowed && !mCanceled) {
            mUserOptionsShowed = true;

            SpLog.d(TAG, "Starting audio capture, encoding and sending via RTP");

            // The input queue starts before its consumers; the null checks skip workers already
            // torn down.
            mAudioInputWorker.startQueue();

            if (mAudioSpliter != null) {
              mAudioSpliter.start();
            }
            if (mEncoder != null) {
              mEncoder.start();
            }
            if (mDiskWriter != null) {
              mDiskWriter.start();
            }
            if (mSender != null) {
              mSender.start();
            }

            SpLog.d(TAG, "Showing user sentences");

            // After finished loading all resources show user options UI
            waitForUiOperationToComplete(new Runnable() {
              @Override
              public void run() {
                mUi.showUserOptions(mCurrentDialogStepOptions, InteractiveDialogStepManager.this);
              }
            });
            // Recording is reported ready only after the options are on screen.
            mUi.notifyRecordingReady();
          }
        }
      }
    }.start();
  }

  public void onVideoEnded() {
    SpLog.d(TAG, "Video has ended");
    synchronized (mRecognizingStartMonitor) {
      mVideoEnded = true;
      // About-to-end is set too, so step2's wait ends even without an about-to-end report.
      mVideoAboutToEnd = true;
      mRecognizingStartMonitor.notifyAll();
    }

    showUserSentencesIfAllIsReady();
  }

  public void onVideoAboutToEnd() {
    SpLog.d(TAG, "Video about to end");
    synchronized (mRecognizingStartMonitor) {
      mVideoAboutToEnd = true;
      mRecognizingStartMonitor.notifyAll();
    }
  }

  private void waitForVideoToBeAlmostDone() {
    synchronized (mRecognizingStartMonitor) {
      // Re-checked after every wake through the recursive call, since onVideoEnded and endManager
      // also notify this monitor; an interrupt gives up the wait.
      if (!mVideoAboutToEnd && !mCanceled) {
        try {
          //noinspection SynchronizationOnLocalVariableOrMethodParameter
          synchronized (mRecognizingStartMonitor) {
            mRecognizingStartMonitor.wait();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          return;
        }
        waitForVideoToBeAlmostDone();
      }
    }
  }

  /**
   * Only logged; capture is already running by this point.
   */
  public void onMrcpRecognizeStartOfInput() {
    SpLog.d(TAG, "MRCP Server got audio input");
  }

  //endregion


}
