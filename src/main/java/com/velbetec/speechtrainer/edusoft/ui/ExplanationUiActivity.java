/*
 * Shows a unit's explanation page in a WebView. The page URL comes from the EDOUnit's
 * topicPageLocation and is loaded on every resume. The bottom row offers Next only when the flow
 * has a following screen.
 */
package com.velbetec.speechtrainer.edusoft.ui;

import android.webkit.WebView;

import com.velbetec.speechtrainer.edusoft.R;
import com.velbetec.speechtrainer.edusoft.unit.EDOUnit;
import com.velbetec.speechtrainer.ui.UiActivityBase;

public class ExplanationUiActivity extends UiActivityBase {
    private static final String TAG = "Explanation";
    /**
     * Computed once when the class is initialized and returned from getThisActivityResultCode.
     */
    public static final int RESULT_CODE_GO_Explanation = getActivity_Go_ResultCode();
    protected WebView explanationView;
    
    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_Explanation;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.explanation;
    }

    @Override
    protected int getBottomRowViewResourceId() {
        // getFlowNext is null when this screen is the last node, as in the idiom flow, so only
        // Previous is shown; in the grammar flow the quiz follows and both buttons appear.
        return getFlowNext() == null ? R.layout.bottom_row_just_previous : R.layout.bottom_row_previous_next;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
    	// The cast requires the current unit to be an EDOUnit.
    	EDOUnit unit = (EDOUnit) getUnit();
    	
        explanationView = (WebView) findViewById(R.id.explanation_view);
        explanationView.loadUrl(unit.topicPageLocation.toString());
    }

}
