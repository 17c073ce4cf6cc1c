/*
 * Builds a two-step flow for an idiom unit: listen, then the idiom explanation, which has no
 * following node. Reaching the explanation is what records the idiom session.
 */
package com.velbetec.speechtrainer.edusoft.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.edusoft.R;
import com.velbetec.speechtrainer.edusoft.ui.IdiomExplanationUiActivity;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ListenUiActivity;
import com.velbetec.speechtrainer.ui.unitflow.ActivityFlowIntents;
import com.velbetec.speechtrainer.ui.unitflow.ListeningUnitFlowStrategy;

public class IdiomUnitFlowStrategy extends ListeningUnitFlowStrategy {

    @Override
    public Intent constructNodes(long unitId, Context ctx) {
        return constructNodes(unitId, ctx, new Bundle());
    }

    /**
     * Only listen and explanation are linked; there is no quiz or review step.
     */
    @Override
    public Intent constructNodes(long unitId, Context ctx, Bundle extras) {
        Intent listen = createListenIntent(unitId, ctx, extras);
        Intent explanation = createExplanationIntent(unitId, ctx, extras);

        ActivityFlowIntents.setNext(listen, explanation);
        return listen;
    }
    
    /**
     * Unlike the grammar explanation, cancelling here returns to the content catalog rather than
     * the listen screen.
     */
    protected Intent createExplanationIntent(long unitId, Context ctx, Bundle extras) {
        Intent exp = ActivityFlowIntents.createIntent(unitId, ctx, IdiomExplanationUiActivity.class, ListenUiActivity.RESULT_CODE_GO_ListenUiActivity);
        exp.putExtras(extras);
        exp.putExtra("form_title_id", R.string.idioms_title);
        exp.putExtra("CANCEL_RESULT_CODE", ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
        return exp;
    }
    
    /**
     * The superclass builds the listen intent; the extras, the idiom title and progress id 0 are
     * then put on it.
     */
    @Override
    protected Intent createListenIntent(long unitId, Context ctx, Bundle extras) {
        Intent listen = super.createListenIntent(unitId, ctx, extras);
        listen.putExtras(extras);
        listen.putExtra("form_title_id", R.string.idioms_title);
        listen.putExtra("KEY_PROGRESS_ID", 0);
        return listen;
    }
    
}
