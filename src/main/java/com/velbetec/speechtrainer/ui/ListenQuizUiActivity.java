/*
 * Runs a multiple-choice quiz over the questions of the current listening unit, one question at a
 * time. showCurrentQuestion builds the answer controls in shuffled order and remembers which
 * control holds the right answer. onClick and onUserClickedNext record the outcome in
 * mIsCorrectAnswerArray, advance mQuestionIndex and schedule showCurrentQuestion on mHandler after
 * a delay. The enabled state of mAnswersHolder acts as a gate, so only one result per question is
 * accepted while a switch is pending. Once every question is passed, the per-question results go
 * to the next activity of the flow under ListenReviewUiActivity's array key.
 */
package com.velbetec.speechtrainer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.MySounds;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.QuizQuestion;

import java.util.ArrayList;
import java.util.Collections;

public class ListenQuizUiActivity extends UiActivityBase implements View.OnClickListener
{
	/**
	 * Delay in milliseconds between an answer click and the next question, so the marked answer
	 * and its sound can be seen and heard first.
	 */
	private static final int TIME_TO_WAIT_ON_USER_ANSWER = 1900;
	/**
	 * This determines how much more will the user wait when answering in
	 * mistake, compared to the time he waits on a correct answer. By waiting
	 * more time, it is easier for observers to understand what are the consequences
	 * of pressing the wrong answer (the play feels "laggy").
	 */
	private static final int EXTRA_TIME_TO_WAIT_ON_USER_BAD_ANSWER = 500;
	
	private static final String TAG = "SP_ST LstnQuiz";
	
	// This is ListenQuizUiActivity's "activity go result code".
	public static final int RESULT_CODE_GO_ListenQuizUiActivity = getActivity_Go_ResultCode();

	private TextView mQuestionText;
	private QuizQuestion[] mQuestions;
	private LinearLayout mAnswersHolder;
	/**
	 * One-based view ID of the answer control that holds the correct answer for the current
	 * question; 0 until the first question is built.
	 */
	private int mCorrectAnswerViewId = 0;
	/**
	 * Index of the question on screen; once it equals mQuestions.length, showCurrentQuestion opens
	 * the next activity instead.
	 */
	private int mQuestionIndex;
	/**
	 * One entry per question, true only when the user picked the right answer; skipped questions
	 * stay false.
	 */
	private boolean[] mIsCorrectAnswerArray;
	/**
	 * Runs the delayed switches to the next question; pending ones are dropped on pause.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	protected int getThisActivityResultCode()
	{
		return RESULT_CODE_GO_ListenQuizUiActivity;
	}
	
	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.quiz;
	}

	@Override
	protected int getBottomRowViewResourceId()
	{
		return R.layout.bottom_row_just_next;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mQuestionText = (TextView)findViewById(R.id.question_text_view);
		mAnswersHolder = (LinearLayout)findViewById(R.id.answers_layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Every resume restarts the quiz from the first question with all results cleared,
		// including a return from the activity started at the end.
		ListeningUnit unit = (ListeningUnit)getUnit();
		mQuestions = unit.Quiz.Questions;
		
		mIsCorrectAnswerArray = new boolean[mQuestions.length];
		
		for ( int i = 0; i < mIsCorrectAnswerArray.length; ++i )
		{
			mIsCorrectAnswerArray[i] = false;
		}
		
		mQuestionIndex = 0;
		showCurrentQuestion();
		SpAnalytics.trackPageView(getAnalyticsPageName());
		SpAnalytics.onListening(SpAnalytics.ListeningAction.Started,(int)getUnit().Metadata.Id);
	}

	@Override
	protected void onPause()
	{
		// Drops a pending switch to the next question so showCurrentQuestion cannot run while
		// paused; onResume rebuilds the quiz anyway.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected String getAnalyticsPageName ()
	{
		return "quiz";
	}
	
    /**
     * Shows question mQuestionIndex, or, when the index has passed the last question, reports the
     * score and starts the next activity. The answers are shuffled, so the correct one is found
     * again by its string ID rather than by its stored position.
     */
    protected void showCurrentQuestion()
    {
    	if ( mQuestionIndex < mQuestions.length )
    	{
    		QuizQuestion question = mQuestions[ mQuestionIndex ];
    		String questionText = StringsManager.getInstance().getString(getUnit().Metadata.Id, question.QuestionStringId);
    		SpLog.d(TAG, "Quiz question is: " + questionText);
    		mQuestionText.setText(questionText);
    		ArrayList<Integer> randomOrderAnswers = new ArrayList<Integer>();
    		int answerIndex = 0, correctAnswerTextId = 0;
    		
    		// Walks the answers in their stored order to find the string ID at CorrectAnswerIndex;
    		// if that index matches no answer, the ID stays 0.
    		for ( int textId : question.Answers )
    		{
    			if ( answerIndex == question.CorrectAnswerIndex )
    			{
    				correctAnswerTextId = textId;
    			}
    			
    			answerIndex++;
    			
    			randomOrderAnswers.add(textId);
    		}
    		
    		// Shuffle the answers.
    		Collections.shuffle(randomOrderAnswers);
    		
    		ArrayList<String> answers = new ArrayList<String>();
    		answerIndex = 0;
			int correctAnswerIndex = 0;
    		
    		for ( Integer answerId : randomOrderAnswers )
    		{
    			String answer = StringsManager.getInstance().getString(getUnit().Metadata.Id, answerId);
				answers.add(answer);
    			
    			SpLog.d(TAG, "Quiz possible answer: " + answer);
    			
    			// The Integer is unboxed here, so IDs compare by value; if the same string ID
    			// appears twice, the later shuffled position wins.
    			if ( answerId == correctAnswerTextId )
    			{
    				correctAnswerIndex = answerIndex;
        			SpLog.d(TAG, "Quiz correct answer index: " + correctAnswerIndex);
    			}
    			
    			answerIndex++;
    		}
    		
    		// Update the last member which stores the correct answer view ID.
    		// The correct view ID is the index (0 based) of the correct answer, plus 1 (for UI purpose).
    		mCorrectAnswerViewId = correctAnswerIndex + 1;
    		
    		// Now we take that and initialize a control for each possible answer.
    		
    		mAnswersHolder.removeAllViews();
    		// IDs start at 1 to match mCorrectAnswerViewId; with three answers and the correct one
    		// shuffled to 0-based position 1, the controls get IDs 1, 2 and 3, and the correct one
    		// is 2.
    		answerIndex = 1;
    		
    		for ( String answerText : answers )
    		{
    			View answer = getLayoutInflater().inflate(R.layout.custom_quiz_answer_control, null);
    			ImageView button = (ImageView)answer.findViewById(R.id.answer_background_image);
    			// The click lands on the background image, so onClick reads the answer ID from its
    			// parent.
    			button.setOnClickListener(this);
    			// Each answer view's ID is its 1 based index, matching mCorrectAnswerViewId.
    			answer.setId(answerIndex);
    			
    			answerIndex++;
    			
    			TextView text = (TextView)answer.findViewById(R.id.answer_text_view);
    			text.setText(answerText);
    			
    			mAnswersHolder.addView(answer);
    		}
    		
    		mAnswersHolder.requestLayout();
    		mAnswersHolder.invalidate();
    		
    		// Re-opens the input that onClick or onUserClickedNext shut while the switch was
    		// pending.
    		getNextImageButton().setEnabled(true);
    		mAnswersHolder.setEnabled(true);
    	}
    	else
    	{
    		// Calculate how many were correct:
    		int nCorrectAnswers = 0;
    		
    		for ( boolean isCorrect : mIsCorrectAnswerArray )
    		{
    			if ( isCorrect )
    			{
    				nCorrectAnswers += 1;
    			}
    		}
    		
    		// Reports the number of correct answers, e.g. 3 for the array {true, false, true,
    		// true}.
    		SpAnalytics.onListening(SpAnalytics.ListeningAction.Ended, nCorrectAnswers);
    		
    		Intent reviewIntent = getFlowNext();
    		reviewIntent.putExtra(ListenReviewUiActivity.KEY_CORRECT_ANSWERS_ARRAY, mIsCorrectAnswerArray);
    		// The result array goes under the review screen's key; this activity stays beneath the
    		// started one.
    		startActivityForResult(reviewIntent, 1);
    	}
    }

    @Override
    protected void onUserClickedHome()
    {
    	SpAnalytics.onListening(SpAnalytics.ListeningAction.Canceled, 0);
    	super.onUserClickedHome();
    }

    @Override
    protected void onUserClickedPrevious()
    {
    	SpAnalytics.onListening(SpAnalytics.ListeningAction.Canceled, 0);
    	// Asks the caller to go back to the listening screen; the result is set before super
    	// handles the navigation.
    	setResult(ListenUiActivity.RESULT_CODE_GO_ListenUiActivity);
    	super.onUserClickedPrevious();
    }

    @Override
    protected void onUserClickedNext()
    {
    	SpAnalytics.onListening(SpAnalytics.ListeningAction.Skipped, 0);
    	
    	// Input is shut first, so an answer click during the 100 ms wait cannot record a result
    	// for the question being left.
    	getNextImageButton().setEnabled(false);
    	mAnswersHolder.setEnabled(false);
    	
    	// The user clicked on next, mark is as incorrect and go to next.
		mIsCorrectAnswerArray[mQuestionIndex] = false;
    	mQuestionIndex++;
    	onUserClickedNextUiAction();
    }
    
    /**
     * Schedules the next question after 100 ms through mHandler, so onPause can cancel it.
     */
    protected void onUserClickedNextUiAction()
    {
    	/*
    	 * Wait a short moment before switching over to the next question.
    	 */
    	mHandler.postDelayed(new Runnable()
    	{
    		public void run()
    		{
    			showCurrentQuestion();
    		}
    	}, 100);
    }

	@Override
	protected String getTag()
	{
		return TAG;
	}

	@Override
	public void onClick(View v)
	{
		// Only the first click per question counts; later clicks are ignored until
		// showCurrentQuestion enables the holder again.
		if ( mAnswersHolder.isEnabled() )
		{
			getNextImageButton().setEnabled(false);
			mAnswersHolder.setEnabled(false);
			
			int timeToWait = TIME_TO_WAIT_ON_USER_ANSWER;
			
			// The clicked view is the answer's background image, and its parent is the inflated
			// control whose ID was set to its 1-based position.
			View answerLayout = (View)(v.getParent());
			
			if ( answerLayout.getId() == mCorrectAnswerViewId )
			{
				onUserClickedAnswerUiAction(answerLayout, true);
				
				SpLog.i(TAG, "User answered with index " + answerLayout.getId() + " which is correct!");
				mIsCorrectAnswerArray[mQuestionIndex] = true;
				
				// Play success sound
				if ( TrainerApplication.getConfig().getSoundFxEnabled() )
				{
					MySounds.getInstance().playQuizSuccessSound();
				}
			}
			else
			{
				// A wrong answer waits 1900 + 500 = 2400 ms before the next question instead of
				// 1900 ms.
				timeToWait += EXTRA_TIME_TO_WAIT_ON_USER_BAD_ANSWER;
				onUserClickedAnswerUiAction(answerLayout, false);
				
				SpLog.i(TAG, "User answered with index " + answerLayout.getId() + " which is error!");
				mIsCorrectAnswerArray[mQuestionIndex] = false;
				
				// Play buzzer sound
				if ( TrainerApplication.getConfig().getSoundFxEnabled() )
				{
					MySounds.getInstance().playQuizFailureSound();
				}
			}
			
			// Advanced at once while the next question appears only after timeToWait; the disabled
			// holder stops the old controls from writing to the new index.
			mQuestionIndex++;
			
			mHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					showCurrentQuestion();
				}
			}, timeToWait);
		}
	}

	/**
	 * Sends the answer event and paints the feedback: a right answer gives the correct control the
	 * correct-answer image, and a wrong one gives only the clicked control the incorrect image.
	 */
	protected void onUserClickedAnswerUiAction(View clickedView, boolean correctAnswer)
	{
		SpAnalytics.onListening(SpAnalytics.ListeningAction.Answered, correctAnswer? 1 : 0);

		if ( correctAnswer )
		{
			markCorrectAnswer();
		}
		else
		{
			ImageView incorrectAnswer = (ImageView)(clickedView.findViewById(R.id.answer_background_image));
			incorrectAnswer.setImageResource(R.drawable.quiz_incorrect_answer);
		}
	}

	private void markCorrectAnswer()
	{
		// Looks up the control by its 1-based ID across the activity's whole view tree, then takes
		// its background image.
		ImageView correctAnswer = (ImageView)(findViewById(mCorrectAnswerViewId).findViewById(R.id.answer_background_image));		
		correctAnswer.setImageResource(R.drawable.quiz_correct_answer);
	}
}
