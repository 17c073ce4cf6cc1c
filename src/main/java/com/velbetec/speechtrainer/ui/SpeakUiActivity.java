/*
 * Runs a speaking-practice screen that first checks the speech-recognition license and then builds
 * a fresh live session for the current unit. onResume either shows a no-license popup or sets up
 * the shared static Session state, creates a dialog flow manager and shows a start-options panel.
 * From that panel, play starts the flow, while the next button is reused to open the practice
 * screen instead. onPause detaches the flow manager and cancels it in the background.
 */
package com.velbetec.speechtrainer.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.managers.SpeakingDialogFlowManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.ui.views.SpImageButton;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;

public class SpeakUiActivity extends SpeakUiActivityBase {
	private static final String TAG = "SP_ST SpeakUiActivity";
	public static final int RESULT_CODE_GO_SpeakUiActivity = getActivity_Go_ResultCode();
	
	@Override
	protected int getThisActivityResultCode() { return RESULT_CODE_GO_SpeakUiActivity;	}

	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_speaking;
	}
	
	private SpeakingDialogFlowManager mFlowManager;
	private SpImageButton mPractiveModeButton;

	@Override
	protected void onResume() {
		super.onResume();

		// When unlicensed, no session or flow manager is created; popup button 1 opens the product
		// screen for this unit's id, and any other choice goes back.
		if (!LmsConnectorImpl.isApplicationAsrLicensed()) {
			PopupsCreator.showPopup(this, getText(R.string.no_license_title), getText(R.string.no_license_for_speaking_no_license), DialogInterface.BUTTON_NEGATIVE, new PopupsCreator.OnPopupClosedListener() {
				@Override
				public void onPopupClosed(int whichButton) {
					if (whichButton == 1) {
						UiTools.showProductActivity(SpeakUiActivity.this, getUnit().Metadata.Id);
					}
					else {
						onUserClickedPrevious();
					}
				}});
		}
		else {
			Session.CurrentLiveSession = new Session((SpeakingUnit)this.getUnit());			
			// This must follow the line above, because getFirstSpeakingDeviceNode reads the root
			// node from Session.CurrentLiveSession.
			Session.CurrentLiveSessionDeviceNode = getFirstSpeakingDeviceNode();
			
			// A new manager is built on every resume, since onPause always clears the field.
			mFlowManager = createDialogFlowManager();
			
			showDialogStartOptions();
		}
	}
	
	protected SpeakingDialogFlowManager createDialogFlowManager() {
		return new SpeakingDialogFlowManager(this, this.getUnit().Metadata.Id);
	}
	
	protected DialogNodeDeviceSide getFirstSpeakingDeviceNode() {		
		return Session.CurrentLiveSession.SessionUnit.BranchedDialog.RootDeviceSideNode;
	}

	protected void showDialogStartOptions() {
		final View startOptions = getLayoutInflater().inflate(R.layout.interactive_speaking_dialog_start_options_layout, null);
		startOptions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		mSubtitlesLayout.removeAllViews();			
		mSubtitlesLayout.addView(startOptions);
		
		final SpImageButton optionsPlayImage = (SpImageButton) findViewById(R.id.play_video_image_option_button);
		View.OnClickListener playAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The practice button is hidden and disabled once the dialog begins, so it can't
				// be used to leave mid-flow.
				mPractiveModeButton.setVisibility(View.INVISIBLE);
				mPractiveModeButton.setEnabled(false);
				startInteractiveDialog();
			}
		};
		optionsPlayImage.setOnClickListener(playAction);
		
		// The base class's next button acts as practice mode here; it launches the activity from
		// getFlowNext with request code 1.
		mPractiveModeButton = (SpImageButton) getNextImageButton();
		mPractiveModeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SpLog.i(TAG, "User wants to start learning first");
				startActivityForResult(getFlowNext(), 1);
			}
			
		});
		mPractiveModeButton.setVisibility(View.VISIBLE);
		mPractiveModeButton.setEnabled(true);		
		mPractiveModeButton.setNextFocusUpId(R.id.play_video_image_option_button);
		
		// These link D-pad focus so that moving from the previous or main-menu buttons lands on
		// the play option.
		View button = findViewById(R.id.bottom_previous_image_button);
		button.setNextFocusUpId(R.id.play_video_image_option_button);
		button = findViewById(R.id.back_to_main_menu_image_button);
		button.setNextFocusDownId(R.id.play_video_image_option_button);

	}

	// The next button is wired up in showDialogStartOptions()
	@Override
	protected void onUserClickedNext() { }
	
	protected void startInteractiveDialog() {
		// Both checks make a late play click harmless after onPause has cleared the manager.
		if (mSubtitlesLayout != null) {
			mSubtitlesLayout.removeAllViews();			
		}

		if (mFlowManager != null)
		{
			mFlowManager.startFlow();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();

		// The manager is copied to a local variable before the field is nulled, so the thread
		// still cancels that same instance. cancelFlow then runs on its own thread, and onPause
		// does not wait for it.
		final SpeakingDialogFlowManager flowManager = mFlowManager;
		mFlowManager = null;
		if (flowManager != null) { 
			Thread killer = new Thread() { @Override public void run() { super.run(); flowManager.cancelFlow(); }};
			killer.start();
		}
	}


	@Override
	protected String getTag() {
		return TAG;
	}
}
