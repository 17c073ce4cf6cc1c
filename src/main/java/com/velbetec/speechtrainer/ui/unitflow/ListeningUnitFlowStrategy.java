/*
 * Builds the listening unit flow as three chained intents: listen, then quiz, then review. Each
 * intent carries the unit id, the listening title and its own progress drawable. constructNodes
 * creates all three and links them through the next-activity extra. It returns the listen intent,
 * which holds quiz, which in turn holds review.
 */
package com.velbetec.speechtrainer.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ListenQuizUiActivity;
import com.velbetec.speechtrainer.ui.ListenReviewUiActivity;
import com.velbetec.speechtrainer.ui.ListenUiActivity;

public class ListeningUnitFlowStrategy implements UnitFlowStrategyFactory.ActivityFlowCreator {

    @Override
	public Intent constructNodes(final long unitId, final Context ctx) {
		// Same flow with no caller extras.
		return constructNodes(unitId, ctx, new Bundle());
	}

	@Override
	public Intent constructNodes(final long unitId, final Context ctx, final Bundle extras) {
		Intent listen = createListenIntent(unitId, ctx, extras);
		Intent quiz = createQuizIntent(unitId, ctx, extras);
		Intent review = createReviewIntent(unitId, ctx, extras);

		
		// Review is reachable only through quiz, and review gets no next link, so it ends the
		// chain.
		ActivityFlowIntents.setNext(listen, quiz);
		ActivityFlowIntents.setNext(quiz, review);
		return listen;
	}

	protected Intent createReviewIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent review = ActivityFlowIntents.createIntent(unitId, ctx, ListenReviewUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		// Caller extras merge after createIntent, so a bundle holding KEY_UNIT_ID would replace
		// the given unit id. The title and progress values put next override any bundle values.
		review.putExtras(extras);
		review.putExtra("form_title_id", R.string.listen_title);
		review.putExtra("KEY_PROGRESS_ID", R.drawable.progress_listen_review);
		// Put again after the merge, so the content catalog cancel code wins even if the caller's
		// bundle holds another.
		review.putExtra(ActivityFlowIntents.KEY_CANCEL_RESULT_CODE, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		return review;
	}
	protected Intent createQuizIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent quiz = ActivityFlowIntents.createIntent(unitId, ctx, ListenQuizUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		quiz.putExtras(extras);
		quiz.putExtra("form_title_id", R.string.listen_title);
		quiz.putExtra("KEY_PROGRESS_ID", R.drawable.progress_listen_quiz);
		quiz.putExtra(ActivityFlowIntents.KEY_CANCEL_RESULT_CODE, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		return quiz;
	}
	protected Intent createListenIntent(final long unitId, final Context ctx, final Bundle extras) {
		Intent listen = ActivityFlowIntents.createIntent(unitId, ctx, ListenUiActivity.class, ContentCatalogUiActivity.RESULT_CODE_GO_ContentCatalog);
		// Unlike quiz and review, the cancel code is not put again here, so a value in the
		// caller's bundle replaces it.
		listen.putExtras(extras);
		listen.putExtra("form_title_id", R.string.listen_title);
		listen.putExtra("KEY_PROGRESS_ID", R.drawable.progress_listen_listen);
		return listen;
	}

}
