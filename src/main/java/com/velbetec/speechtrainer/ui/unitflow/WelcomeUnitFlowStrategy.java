/*
 * Builds the welcome unit flow as a single initial setup intent with the welcome title and no next
 * or assessment link.
 */
package com.velbetec.speechtrainer.ui.unitflow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.InitialSetupUiActivity;

public class WelcomeUnitFlowStrategy implements UnitFlowStrategyFactory.ActivityFlowCreator {

	@Override
	public Intent constructNodes(final long unitId, final Context ctx) {
		return constructNodes(unitId, ctx, new Bundle());
	}

	@Override
	public Intent constructNodes(final long unitId, final Context ctx, final Bundle extras) {

		Intent welcome = ActivityFlowIntents.createIntent(unitId, ctx, InitialSetupUiActivity.class, 0);
		welcome.putExtras(extras);
		// Removed after the merge, so a progress id in the caller's extras never reaches the setup
		// screen; the title put next overrides any caller value.
		welcome.removeExtra("KEY_PROGRESS_ID");
		welcome.putExtra("form_title_id", R.string.welcome_title);
		return welcome;
	}
}
