/*
 * Builds the speaking unit flow as linked intents. Listen leads to speak. Speak leads to learning
 * practice and also carries an assessment intent, and that assessment leads to sentence
 * assessment. constructNodes creates all five from the same unit id and caller extras, links them
 * through ActivityFlowIntents and returns listen as the entry point. Every node carries the
 * speaking title and a progress drawable.
 */
package com.velbetec.speechtrainer.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.AssessmentUiActivity;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ListenUiActivity;
import com.velbetec.speechtrainer.ui.SentenceAssessmentUiActivity;
import com.velbetec.speechtrainer.ui.SpeakUiActivity;
import com.velbetec.speechtrainer.ui.SpeakingLearningUiActivity;

public class SpeakingUnitFlowStrategy implements UnitFlowStrategyFactory.ActivityFlowCreator {

    @Override
	public Intent constructNodes(final long unitId, final Context ctx) {
		return constructNodes(unitId, ctx, new Bundle());
	}

	@Override
	public Intent constructNodes(final long unitId, final Context ctx, final Bundle extras) {

		Intent listen = createListenIntent(unitId, ctx, extras);
		Intent speak = createSpeakIntent(unitId, ctx, extras);
		Intent practice = createPracticeIntent(unitId, ctx, extras);
		Intent assess = createAssessmentIntent(unitId, ctx, extras);
		Intent sAssess = createSentenceAssessmentIntent(unitId, ctx, extras);

		// Speak is the only node given both a next link and an assessment link.
		ActivityFlowIntents.setNext(listen, speak);
		ActivityFlowIntents.setNext(speak, practice);
		ActivityFlowIntents.setAssessment(speak, assess);
		// sAssess is reached only through assess; neither practice nor sAssess gets a next link,
		// so each ends its branch.
		ActivityFlowIntents.setNext(assess, sAssess);
		return listen;
	}
	protected Intent createListenIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent listen = ActivityFlowIntents.createIntent(unitId, ctx, ListenUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		// Caller extras merge after createIntent, so a bundle holding KEY_UNIT_ID or
		// KEY_CANCEL_RESULT_CODE replaces those values. The title and progress put after the merge
		// override the bundle.
		listen.putExtras(extras);
		listen.putExtra("form_title_id", R.string.speaking_title);
		listen.putExtra("KEY_PROGRESS_ID", R.drawable.progress_speak_listen);
		return listen;
	}

	protected Intent createPracticeIntent(final long unitId, final Context ctx, final Bundle extras) {
		// Cancel result code 0, unlike the content catalog code used by listen, speak and assess.
		Intent practice = ActivityFlowIntents.createIntent(unitId, ctx, SpeakingLearningUiActivity.class, 0);
		practice.putExtras(extras);
		practice.putExtra("form_title_id", R.string.speaking_title);
		practice.putExtra("KEY_PROGRESS_ID", R.drawable.speaking_learning_mode);
		return practice;
	}

	protected Intent createSentenceAssessmentIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent sAssess = ActivityFlowIntents.createIntent(unitId, ctx, SentenceAssessmentUiActivity.class, 0);
		sAssess.putExtras(extras);
		sAssess.putExtra("form_title_id", R.string.speaking_title);
		// Same progress drawable as the assessment step.
		sAssess.putExtra("KEY_PROGRESS_ID", R.drawable.progress_speak_review);
		return sAssess;
	}

	protected Intent createAssessmentIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent assess = ActivityFlowIntents.createIntent(unitId, ctx, AssessmentUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		assess.putExtras(extras);
		assess.putExtra("form_title_id", R.string.speaking_title);
		assess.putExtra("KEY_PROGRESS_ID", R.drawable.progress_speak_review);
		return assess;
	}

	protected Intent createSpeakIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent speak = ActivityFlowIntents.createIntent(unitId, ctx, SpeakUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		speak.putExtras(extras);
		speak.putExtra("form_title_id", R.string.speaking_title);
		speak.putExtra("KEY_PROGRESS_ID", R.drawable.progress_speak_speak);
		return speak;
	}
}
