/*
 * Builds the chain of intents for a grammar unit: listen, explanation, quiz, review. Each create
 * method adds the caller's extras and the grammar title. constructNodes then links the intents
 * with ActivityFlowIntents.setNext and returns the first, so starting it leads through the whole
 * chain.
 */
package com.velbetec.speechtrainer.edusoft.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.edusoft.R;
import com.velbetec.speechtrainer.edusoft.ui.ExplanationUiActivity;
import com.velbetec.speechtrainer.edusoft.ui.GrammarReviewUiActivity;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ListenUiActivity;
import com.velbetec.speechtrainer.ui.unitflow.ActivityFlowIntents;
import com.velbetec.speechtrainer.ui.unitflow.ListeningUnitFlowStrategy;

public class GrammarUnitFlowStrategy extends ListeningUnitFlowStrategy {

    /**
     * Uses an empty Bundle when the caller has no extras.
     */
    @Override
    public Intent constructNodes(long unitId, Context ctx) {
        return constructNodes(unitId, ctx, new Bundle());
    }

    @Override
    public Intent constructNodes(long unitId, Context ctx, Bundle extras) {
        Intent listen = createListenIntent(unitId, ctx, extras);
        Intent explanation = createExplanationIntent(unitId, ctx, extras);
        Intent quiz = createQuizIntent(unitId, ctx, extras);
        Intent review = createReviewIntent(unitId, ctx, extras);
        // Links are set only after all four intents exist; the returned listen intent is the head
        // of the chain.
        ActivityFlowIntents.setNext(listen, explanation);
        ActivityFlowIntents.setNext(explanation, quiz);
        ActivityFlowIntents.setNext(quiz, review);
        return listen;
    }
    
    /**
     * The explanation screen uses the listen screen's result code both as its own code and as the
     * cancel code, so cancelling returns to listening.
     */
    protected Intent createExplanationIntent(long unitId, Context ctx, Bundle extras) {
        Intent exp = ActivityFlowIntents.createIntent(unitId, ctx, ExplanationUiActivity.class, ListenUiActivity.RESULT_CODE_GO_ListenUiActivity);
        exp.putExtras(extras);
        exp.putExtra("form_title_id", R.string.grammar_title);
        exp.putExtra("CANCEL_RESULT_CODE", ListenUiActivity.RESULT_CODE_GO_ListenUiActivity);
        return exp;
    }
    
    /**
     * Review uses GrammarReviewUiActivity, which stores scores in the grammar table; cancelling
     * returns to the content catalog.
     */
    @Override
    protected Intent createReviewIntent(long unitId, Context ctx, Bundle extras) {
        Intent review = ActivityFlowIntents.createIntent(unitId, ctx, GrammarReviewUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
        review.putExtras(extras);
        review.putExtra("CANCEL_RESULT_CODE", ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
        review.putExtra("form_title_id", R.string.grammar_title);
        review.putExtra("KEY_PROGRESS_ID", 0);
        return review;
    }
    
    @Override
    protected Intent createQuizIntent(long unitId, Context ctx, Bundle extras) {
        // The superclass builds the quiz intent; the extras, the grammar title and progress id 0
        // are then put on it here as well.
        Intent quiz = super.createQuizIntent(unitId, ctx, extras);
        quiz.putExtras(extras);
        quiz.putExtra("form_title_id", R.string.grammar_title);
        quiz.putExtra("KEY_PROGRESS_ID", 0);
        return quiz;
    }
    
    @Override
    protected Intent createListenIntent(long unitId, Context ctx, Bundle extras) {
        Intent listen = super.createListenIntent(unitId, ctx, extras);
        listen.putExtras(extras);
        listen.putExtra("form_title_id", R.string.grammar_title);
        listen.putExtra("KEY_PROGRESS_ID", 0);
        return listen;
    }
    
}
