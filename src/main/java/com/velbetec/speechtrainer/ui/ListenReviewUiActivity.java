/*
 * Shows the result of a finished listening quiz and stores it once. onCreate reads the
 * per-question results from the intent and shows the "correct/total" score. It also shows an image
 * and message chosen from the ScoreUtilities grade. Unless a saved state says it was already done,
 * it saves the grade on a background thread. mStoredQuizData carries that done flag across
 * activity recreation through onSaveInstanceState, and the retry button sends the user back to the
 * listening screen.
 */
package com.velbetec.speechtrainer.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

public class ListenReviewUiActivity extends UiActivityBase
{
	/**
	 * If this is stored, then it means the listen quiz data was saved
	 * to the storage material. We must not save the quiz data more than
	 * once.
	 */
	private static final String BUNDLE_KEY_SAVED_QUIZ = "SAVED_QUIZ";
	
	/**
	 * Set true in onCreate on every path, so any saved state written afterwards stops a recreated
	 * instance from saving again.
	 */
	private boolean mStoredQuizData = false;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean(BUNDLE_KEY_SAVED_QUIZ, mStoredQuizData);
	}

	public static final String KEY_CORRECT_ANSWERS_ARRAY = "KEY_CORRECT_ANSWERS_ARRAY";
	
	private static final String TAG = "SP_ST ListenReview";
	
	// This is ListenReviewUiActivity's "activity go result code".
	public static final int RESULT_CODE_GO_ListenReviewUiActivity = getActivity_Go_ResultCode();

	@Override
	protected int getThisActivityResultCode()
	{
		return RESULT_CODE_GO_ListenReviewUiActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The extra must be present; its length is the number of questions, and each true entry is
		// a correct answer.
		boolean[] isAnswerCorrectArray = getIntent().getBooleanArrayExtra(KEY_CORRECT_ANSWERS_ARRAY);
		int correctAnswers = 0;
		
		for ( int i = 0; i < isAnswerCorrectArray.length; ++i )
		{
			if ( isAnswerCorrectArray[i] )
			{
				++correctAnswers;
			}
		}
		
		TextView text = (TextView)findViewById(R.id.listen_review_score_text);
		// With 3 of 5 correct, the score argument is the string "3/5".
		text.setText(getString(R.string.listen_review_your_score, "" + correctAnswers + "/" + isAnswerCorrectArray.length));
		
		int howReallyWell = ScoreUtilities.getListeningScore(correctAnswers, isAnswerCorrectArray.length);
		int howWellImage, howWellText;
		
		// Grades 0 to 2 give the try-again image and text, 3 and 4 give can-do-better, and any
		// other value gives congratulations.
		switch ( howReallyWell )
		{
			case 0:
			case 1:
			case 2:
			{
				howWellImage = R.drawable.listen_review_try_again;
				howWellText = R.string.listen_review_try_again;
				break;
			}
			case 3:
			case 4:
			{
				howWellImage = R.drawable.listen_review_can_do_better;
				howWellText = R.string.listen_review_can_do_better;
				break;
			}
			default:
			{
				howWellImage = R.drawable.listen_review_congrats;
				howWellText = R.string.listen_review_congrats;
				break;
			}
		}
		
		((ImageView)findViewById(R.id.listen_review_image)).setImageResource(howWellImage);
		((TextView)findViewById(R.id.listen_review_how_well_text)).setText(howWellText);
		
		// Save the quiz if it was not saved yet (not done if rotating the screen for example).
		if ( savedInstanceState == null || !savedInstanceState.getBoolean(BUNDLE_KEY_SAVED_QUIZ) )
		{
			// Only positive unit IDs are saved; the -1 default marks a missing extra.
			final long unitId = getIntent().getLongExtra("KEY_UNIT_ID", -1);
			
			if ( unitId > 0 )
			{
				final boolean[] isAnswerCorrectArrayToSave = isAnswerCorrectArray;
				final int correctAnswersToSave = correctAnswers;
				
				new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// The keep-alive request is paired with its release in finally, so the key
						// is handed back even if saving throws.
						Object keepAliveKey = OriginOfLifeService.keepMeAlive(getApplicationContext());
						try {
							saveListenSessionScore(isAnswerCorrectArrayToSave, correctAnswersToSave, unitId);
						} finally {
							OriginOfLifeService.noNeedToKeepMeAlive(getApplicationContext(), keepAliveKey);
						}
						return null;
					}
				}.execute();
			}
			else
			{
				SpLog.w(TAG, "Unit ID was not provided to ListenReviewUiActivity! Can not store quiz data.");
			}
			
			// Marked as done even when the unit ID was missing, so a recreated screen neither
			// retries nor logs the warning again.
			mStoredQuizData = true;
		}
		else
		{
			// Already saved by an earlier instance; keep the flag for the next saved state.
			mStoredQuizData = true;
		}
		
		View retryUnit = findViewById(R.id.retry_unit_image_button);
		retryUnit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onUserClickedRetry();
			}
		});
	}
	
	/**
	 * Runs on the AsyncTask's background thread: adds a QuizGrades record with the total, the
	 * correct count and the current time, then posts the progress report to the UI thread.
	 */
	protected void saveListenSessionScore(final boolean[] isAnswerCorrectArray, final int correctAnswers, final long unitId)
    {
		UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);
        TrainerApplication.getSessionsScoresStorage().addQuizData(md, new QuizGrades(unitId, isAnswerCorrectArray.length, correctAnswers, System.currentTimeMillis()));
        runOnUiThread(new Runnable() {
         public void run() { TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext()); }
        });
    }

	@Override
	protected String getTag()
	{
		return TAG;
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.listen_review;
	}

	@Override
	protected int getBottomRowViewResourceId()
	{
		return R.layout.bottom_row_just_previous;
	}

    private void onUserClickedRetry()
    {
    	// Asks the caller to go back to the listening screen, the same code the quiz screen
    	// returns for previous.
    	setResult(ListenUiActivity.RESULT_CODE_GO_ListenUiActivity);
    	finish();
	}
    
    @Override
    protected String getAnalyticsPageName ()
    {
    	return "review";
    }
}
