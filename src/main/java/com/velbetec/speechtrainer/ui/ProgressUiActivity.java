/*
 * Shows the user's progress on one screen. Speaking scores come from stored dialog sessions and
 * are counted as high, medium or low per sentence. Listening coverage and accuracy come from
 * stored quiz scores. onCreate fetches the shared scores storage from the application and fills
 * every view once through updateUserProgressViews, which sizes each bar through setBarSize. The
 * overridden getters feed layout, title, bottom row and result code to the base class, and
 * onResume reports a page view under the name from getAnalyticsPageName.
 */
package com.velbetec.speechtrainer.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.SessionGrades;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.util.List;

public class ProgressUiActivity extends UiActivityBase
{
	/**
	 * Set once at class load from the base class helper, and handed back through
	 * getThisActivityResultCode.
	 */
	public static final int RESULT_CODE_GO_ProgressUiActivity = getActivity_Go_ResultCode();
	
	/**
	 * Used for the debug logs in updateUserProgressViews; getTag returns a different string for
	 * the base class.
	 */
	private final static String TAG = "SP_ST MyPrgrs";
	
	@Override
	protected int getBottomRowViewResourceId()
	{
		return R.layout.bottom_row_just_previous;
	}

	@Override
	protected int getContentViewResourceId() 
	{
		return R.layout.user_progress_layout;
	}

	@Override
	protected String getTag() 
	{
		return "SP_ST prgrs";
	}

	@Override
	protected int getThisActivityResultCode() 
	{
		return RESULT_CODE_GO_ProgressUiActivity;
	}

	@Override
	protected int getFormTitleResourceId() 
	{
		return R.string.progress_title;
	}

	@Override
	protected int getProgressImageResourceId() 
	{
		return -1;	// none 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		ScoresStorageManager sessionsScoresStorage = TrainerApplication.getSessionsScoresStorage(); 
				
		updateUserProgressViews(sessionsScoresStorage);
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
        SpAnalytics.trackPageView(getAnalyticsPageName());
    }

    @Override
    protected String getAnalyticsPageName()
    {
        return "progress";
    }

	/**
	 * Speaking counts visit every node score of every session of every scored dialog unit, so a
	 * sentence repeated across sessions is counted each time. Listening aggregates across all
	 * scored quiz units.
	 */
	protected void updateUserProgressViews(ScoresStorageManager sessionsScoresStorage)
	{
		List<Long> scoredUnits = sessionsScoresStorage.getDialogScoredUnitIds();
		
		int high = 0;
		int med = 0;
		int low = 0;
		
		for (long unitId : scoredUnits)
		{
			SpLog.d(TAG, "Unit " + unitId);
			
			List<SessionGrades> sessions = sessionsScoresStorage.getSessionsForDialogUnit(unitId);
			for (SessionGrades session : sessions)
			{
				SpLog.d(TAG, "Session " + session.SessionId);
				
				// The loop is bounded by the node id array but reads the score array at the same
				// index, so both arrays must be paired and at least this long.
				int nodesCount = session.UserBranchNodeIds.length;
				
				for (int i = 0; i < nodesCount; i++)
				{
					int sentenceScore = session.UserBranchNodeScores[i];
					
					switch (ScoreUtilities.getSentenceScoreLevel(sentenceScore)) 
					{
						case High:
							high++;
							break;
							
						case Medium:
							med++;
							break;
							
						case Low:
							low++;
							break;

						// Levels other than High, Medium or Low fall through here and stay out of
						// all three counts and the total.
						default:
							break;
					}
				}
			}
		}

		// Only sentences with a known score level are counted in the total
		float total = high + med + low;

		// Setting progress
        TextView highScoredSentencesCount = (TextView) findViewById(R.id.speaking_high_scored_sentences_count);
        TextView medScoredSentencesCount =  (TextView) findViewById(R.id.speaking_med_scored_sentences_count);
        TextView lowScoredSentencesCount = (TextView) findViewById(R.id.speaking_low_scored_sentences_count);
        TextView totalScoredSentencesCount = (TextView) findViewById(R.id.speaking_total_sentences);

        highScoredSentencesCount.setText("" + high);
        medScoredSentencesCount.setText("" + med);
        lowScoredSentencesCount.setText("" + low);
        // total is a float only so setBarSize can divide it; it is cast back for display.
        totalScoredSentencesCount.setText("" + (int)total);
        
        // Each level's bar is its share of the total, e.g. high 3, medium 1, low 0 gives total 4
        // and a high bar at 75%.
        setBarSize(R.id.speaking_high_scored_sentences_image, R.id.speaking_high_scored_sentences_image_empty, false, R.id.speaking_high_percent_text, high, total);
        setBarSize(R.id.speaking_med_scored_sentences_image, R.id.speaking_med_scored_sentences_image_empty, false, R.id.speaking_med_percent_text, med, total);
        setBarSize(R.id.speaking_low_scored_sentences_image, R.id.speaking_low_scored_sentences_image_empty, false, R.id.speaking_low_percent_text, low, total);
        
		
		// LISTENING progress
		int listeningUnitsDoneCount = 0;
		// All listening units in the catalogue form the coverage denominator, whether scored or
		// not.
		int listeningUnitsCount = getListeningUnitsCount();
		
		int totalListeingQ = 0;
		int totalListeingA = 0;
		List<UnitMetadata> listeningUnits = sessionsScoresStorage.getScoredQuizUnits();
		for (UnitMetadata md : listeningUnits)
		{
			QuizGrades score = sessionsScoresStorage.getQuizScores(md);
			SpLog.d(TAG, "Listening unit " + md.Id + " with score " + score.CorrectAnswers + " out of " + score.TotalQuestions);
			
			// Each scored quiz unit counts as done once, whatever its score.
			listeningUnitsDoneCount++;
			totalListeingQ += score.TotalQuestions;
			totalListeingA += score.CorrectAnswers;
		}

		setBarSize(R.id.listening_coverage_image, R.id.listening_coverage_image_empty, false, R.id.listening_coverage_percent_text, listeningUnitsDoneCount, listeningUnitsCount);
		// Only the accuracy bar is colored, e.g. 15 correct of 20 gives 75% and the high drawable.
		setBarSize(R.id.listening_score_image, R.id.listening_score_image_empty, true, R.id.listening_score_text, totalListeingA, totalListeingQ);
	}
	
	/**
	 * Counts units of type "Listening"
	 * @return the number of listening units
	 */
	private int getListeningUnitsCount()
	{
		int result = 0;
		
		UnitMetadata[] units = UnitsProvider.getInstance().getAllUnitMetadata();
		for (UnitMetadata md : units)
		{
			// Case-sensitive exact match on the type string.
			if (md.Type.equals("Listening"))
				result++;
		}
		
		return result;
	}
		
    /**
     * Sizes a full/empty bar pair by the ratio numerator / denominator and shows it as a percentage.
     * @param fullId view of the filled part of the bar
     * @param emptyId view of the empty part of the bar
     * @param setBarColor whether to color the filled part by the percentage
     * @param percentTextView text view for the percentage, ignored if not positive
     * @param numerator
     * @param denominator
     */
    protected void setBarSize(int fullId, int emptyId, boolean setBarColor, int percentTextView, float numerator, float denominator) 
    {
    	// The two views share a fixed total weight of 2, so the full part's weight over 2 is the
    	// filled fraction.
    	float fullMeterWeight = 2.0f;
    	float emptyMeterWeight = 2.0f;
    	
    	// A denominator below 1 (including an empty total) or a numerator below 1 gives an empty
    	// bar and 0%, avoiding division by zero.
    	if (denominator < 1 || numerator < 1)
    	{
        	fullMeterWeight = 0;
        	emptyMeterWeight = 2.0f;
    	}
    	else
    	{
    		// E.g. numerator 1, denominator 4 gives full weight 0.5, empty weight 1.5, and 25%.
    		fullMeterWeight = fullMeterWeight * numerator / denominator;
    		emptyMeterWeight = emptyMeterWeight - fullMeterWeight;
    	}
    	
		// apply changes row
    	View fullMeter = findViewById(fullId);
    	View emptyMeter = findViewById(emptyId);
    	LinearLayout.LayoutParams fullMeterParams = (LinearLayout.LayoutParams) fullMeter.getLayoutParams();
    	fullMeterParams.weight = fullMeterWeight;

    	LinearLayout.LayoutParams emptyMeterparams = (LinearLayout.LayoutParams) emptyMeter.getLayoutParams();
    	emptyMeterparams.weight = emptyMeterWeight;
    	
    	// Changing the LayoutParams fields in place does not relayout by itself, so the parent is
    	// asked to measure again with the new weights.
    	fullMeter.getParent().requestLayout();
    	
    	// Math.round rounds half up, e.g. 2 of 3 gives weight 1.333, 66.67, then 67%.
    	int percent = Math.round(100 * fullMeterWeight / 2.0f);

    	// Resource ids are positive, so a non-positive value means no percentage text.
    	if (percentTextView > 0)
    	{
	    	TextView textView = (TextView)findViewById(percentTextView);
	    	textView.setText(percent + "%");
    	}
    	
    	if (setBarColor)
    	{
			int newImageID = -1;
			
    		// Progress bar color
			if (percent >= 75)
			{
				newImageID = R.drawable.progress_performance_high_bar;
			}
			else if (percent >= 50)
			{
				newImageID = R.drawable.progress_performance_med_high_bar;
			}
			else if (percent >= 25)
			{
				newImageID = R.drawable.progress_performance_med_bar;
			}
			else
			{
				newImageID = R.drawable.progress_performance_low_bar;
			}
			
			fullMeter.setBackgroundResource(newImageID);
		}
    }

}
