package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * this class is the base class for all Activities
 */
public abstract class UiActivityBase extends Activity {
	/**
	 * The Constant CHILD_DONE_RESULT_CODE.
	 */
	public final static int CHILD_DONE_RESULT_CODE = 0;
	
	/**
	 * The Constant CHILD_FAIL_RESULT_CODE.
	 */
	public final static int CHILD_FAIL_RESULT_CODE = -1;
	
	/**
	 * KEY_PROGRESS_ID extra, for the progress bar indication of current location.
	 */
	public static final String KEY_PROGRESS_ID = "KEY_PROGRESS_ID";
	
	/**
	 * KEY_PROGRESS_WINK_NORMAL_ID extra, for the top left icon normal state.
	 */
	public static final String KEY_PROGRESS_WINK_NORMAL_ID = "KEY_PROGRESS_WINK_NORMAL_ID";
	
	/**
	 * KEY_PROGRESS_WINK_WINK_ID extra, for the top left icon winking state.
	 */
	public static final String KEY_PROGRESS_WINK_WINK_ID = "KEY_PROGRESS_WINK_WINK_ID";
	
	/**
	 * The Constant KEY_FORM_TITLE_ID.
	 */
	public static final String KEY_FORM_TITLE_ID = "form_title_id";
	
	/**
	 * KEY_UNIT_ID String, holds the Unit id (can be used with the Unitsprovider singleton)
	 */
	public final static String KEY_UNIT_ID = "KEY_UNIT_ID";
	
	/**
	 * The Constant msOverridePendingTransition - overridePendingTransition looked up via reflection, null if unavailable.
	 */
	private static final Method msOverridePendingTransition;
	
	static {
		// The lookup runs once, when the class loads. Lookup failures are swallowed and leave the
		// field null, so the class still loads.
		Method pnd = null;
		try {
			pnd = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		msOverridePendingTransition = pnd;
	}
	
	/** A result code counter. */
	private static int msActivity_GO_ResultCodeValue = 201;

	/**
	 * Gets a synchronized result code.
	 *
	 * @return the Activity_ go_ result code
	 */
	protected static synchronized int getActivity_Go_ResultCode() {
		// Post-increment shared by all activities: the first call returns 201, the next 202.
		// Synchronized, so two callers never get the same code.
		return msActivity_GO_ResultCodeValue ++;
	}

	/**
	 * Gets the unit.
	 *
	 * @return the unit
	 */
	public Unit getUnit() {
		return mUnit;
	}
	
	/**
	 * Gets the flow next intent.
	 *
	 * @return the flow next
	 */
	public Intent getFlowNext() {
		return mNextIntentInFlow;
	}

	/** The next intent in flow. */
	private Intent mNextIntentInFlow;
	
	/** The activity unit. */
	private Unit mUnit;
	
	/**
	 * Gets the next button in the bottom bar.
	 *
	 * @return the next image button
	 */
	protected View getNextImageButton() {
		return mNextIcon;
	}
	
	/** The button for next. */
	private View mNextIcon;
	
	/**
	 * Gets the previous button in the bottom bar.
	 *
	 * @return the previous image button
	 */
	protected View getPreviousImageButton() {
		return mPreviousIcon;
	}
	
	/** The button for previous. */
	private View mPreviousIcon;
	
	/** 
	 * Instead of calling android native overridePendingTransition, call this method here. It invokes
	 * overridePendingTransition through reflection when available.
	 *
	 * @param animEnter the anim enter
	 * @param animExit the anim exit
	 */
	protected void backwordSupport_overridePendingTransition(int animEnter, int animExit) {
		backwordSupport_overridePendingTransition(this, animEnter, animExit);
	}

	/**
	 * Invokes overridePendingTransition on the given activity through reflection, if the method was found.
	 *
	 * @param ctx the ctx
	 * @param animEnter the anim enter
	 * @param animExit the anim exit
	 */
	public static void backwordSupport_overridePendingTransition(final Activity ctx, int animEnter, int animExit) {
		// When the method was not found this is a no-op. Invoke failures are only printed, so a
		// missing animation never interrupts the caller.
		if (msOverridePendingTransition != null) {
			try {
				msOverridePendingTransition.invoke(ctx, animEnter, animExit);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This value is set to true when the activity as onResume, and is reset to false at the onPause.
	 *
	 * @return the boolean
	 */
	protected boolean isActivityAlive() {
		return mIsActivityAlive;
	}
	
	/** The is the activity alive flag. */
	private boolean mIsActivityAlive = false;

	@Override
	public boolean onSearchRequested() {
		return false;
	}


	@Override
	protected void onResume() {
		mIsActivityAlive = true;
		
		super.onResume();
		
		AlarmReceiver.setAlarms(getApplicationContext(), true);
		
	    long unitId = -1;
		// A missing extra yields -1 and skips loading, so any unit from an earlier resume is kept.
		if ((unitId = getIntent().getLongExtra(KEY_UNIT_ID, -1)) >= 0) {
			mUnit = UnitsProvider.getInstance().retreiveReadyUnit(unitId);
			// The next intent gets the same unit id, so the next activity in the flow loads the
			// same unit.
			if (mNextIntentInFlow != null)
				mNextIntentInFlow.putExtra(KEY_UNIT_ID, mUnit.Metadata.Id);
		}
		
		//Disable air mouse
		Object remoteController = getSystemService("remotecontroller");
		// This system service exists only on some devices. Its method is found by reflection, and
		// any failure is only logged.
		if(remoteController != null) {
			Method displayCursor;
			try {
				displayCursor = remoteController.getClass().getMethod("displayCursor", boolean.class);
				displayCursor.invoke(remoteController, false);
			} catch (Exception e) {
				SpLog.e(getTag(), "Couldn't disable airmouse.", e);
			}
		}
	}
	
	@Override
	protected void onPause() {
		mIsActivityAlive = false;
		
		super.onPause();
	}


	/**
	 * On activity result - checks for state change
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (TrainerApplication.getConfig().DEBUG()) {
			SpLog.d(getTag(), "onActivityResult: " + resultCode);
			SpLog.d(getTag(), "onActivityResult: will not finish on 0 and " + getThisActivityResultCode());
		}
		// 0 and this activity's own code stop here. Any other code is passed on and this activity
		// finishes, so a code such as go-home unwinds every activity below that does not own it.
		if (resultCode != 0 && resultCode != getThisActivityResultCode()) {
			//we might need to propagate the end
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Handles home pressed and back pressed
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts as previous only when a previous button exists. Otherwise back, like home, is
		// consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPreviousIcon != null) 
				onUserClickedPrevious();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			//consumed without action
		}
		else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * requestWindowFeature must come before setContentView, so this order is required.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//suggest no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//lock the orientation
		if (!this.getResources().getBoolean(R.bool.settings_supports_landscape))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		// The entering slide is set on every creation. finish() sets the reverse slide.
		backwordSupport_overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_right_to_left_exit);
		mFormTitleId = getIntent().getIntExtra(KEY_FORM_TITLE_ID, -1);
		mProgressDrawableId = getIntent().getIntExtra(KEY_PROGRESS_ID, -1);
		mNextIntentInFlow = getIntent().getParcelableExtra("FLOW_NEXT");
		setContentView(R.layout.base_layout);
		
		LinearLayout baseLayout = ((LinearLayout)findViewById(R.id.base_layout_layout));
		
		// A resource id of 0 or below means "none". The -1 defaults for title and progress hide
		// those views.
		if (getContentViewResourceId() > 0) {
			View v = getLayoutInflater().inflate(getContentViewResourceId(), null);
			baseLayout.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		ViewGroup bottomLayout = ((ViewGroup)findViewById(R.id.base_layout_bottom_group));
		if (getBottomRowViewResourceId() > 0) {
			View v = getLayoutInflater().inflate(getBottomRowViewResourceId(), null);
			bottomLayout.addView(v);
		} else {
			bottomLayout.setVisibility(View.GONE);
		}
		ViewGroup topLayout = ((ViewGroup)findViewById(R.id.base_form_top_layout_group));
		if (getTopRowViewResourceId() > 0) {
			View v = getLayoutInflater().inflate(getTopRowViewResourceId(), null);
			topLayout.addView(v);
			// The title view belongs to the top row, so it is only shown or hidden when that row
			// is inflated.
			if (getFormTitleResourceId() > 0) {
				((TextView)findViewById(R.id.form_title_text)).setText(getFormTitleResourceId());
			} else {
				findViewById(R.id.form_title_text).setVisibility(View.GONE);
			}
		} else {
			topLayout.setVisibility(View.GONE);
		}
		if (getProgressImageResourceId() > 0) {
			((ImageView)findViewById(R.id.form_progress_image)).setImageResource(getProgressImageResourceId());
		} else {
			findViewById(R.id.form_progress_image).setVisibility(View.GONE);
		}
		// Views were added and hidden after layout was set, so the layout is requested again.
		findViewById(R.id.base_main_layout).requestLayout();
		View homeButton = findViewById(R.id.back_to_main_menu_image_button);
		if ( homeButton != null) {
			homeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onUserClickedHome();
				}
			});
		}
		mNextIcon = findViewById(R.id.bottom_next_image_button);
		if (mNextIcon != null) {
			mNextIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onUserClickedNext();
				}
			});
		}
		mPreviousIcon = findViewById(R.id.bottom_previous_image_button);
		if (mPreviousIcon != null) {
			mPreviousIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onUserClickedPrevious();
				}
			});
		}

		final ImageView topIcon = (ImageView) findViewById(R.id.speaking_pal_top_image_button);
		
		if (topIcon != null) {
			// Callers can override both icon states through extras. Otherwise the standard icons
			// are used.
			final int normalStateResId = getIntent().getIntExtra(KEY_PROGRESS_WINK_NORMAL_ID, R.drawable.top_icon);
			final int winkStateResId   = getIntent().getIntExtra(KEY_PROGRESS_WINK_WINK_ID, R.drawable.top_icon_winking);
			
			topIcon.setImageResource(normalStateResId);
			topIcon.setOnClickListener(new OnClickListener() {
				/** 
				 * Time in millis of last click, controlling the winking state
				 */
				private long mWinkingStartTime = 0;
				
				@Override
				public void onClick(View v) {
					// Each click restarts the wink. Only a callback at least 300 ms after the
					// latest click restores the icon. Example: clicks at 0 and 500 ms; the
					// callback at 650 sees 650 < 800 and skips; the callback at 1150 restores it.
					mWinkingStartTime = System.currentTimeMillis();
					topIcon.setImageResource(winkStateResId);
					topIcon.invalidate();
					(new Handler()).postDelayed(new Runnable() {
					      public void run() {
					        if (System.currentTimeMillis() >= mWinkingStartTime + 300) {
					        	topIcon.setImageResource(normalStateResId);
					        	topIcon.invalidate();
					        }
					      }
					}, 650);
				}
			});
		}
		
	}
	
	/**
	 * Gets the form title resource id.
	 *
	 * @return the form title resource id
	 */
	protected int getFormTitleResourceId() { return mFormTitleId; }

	/**
	 * Gets the progress image resource id.
	 *
	 * @return the progress image resource id
	 */
	protected int getProgressImageResourceId() { return mProgressDrawableId; }

	/**
	 * Gets the top row view resource id.
	 * 
	 * The top row layout is taken from a constant R.layout value, the standard layout is expected here
	 *
	 * @return the top row view resource id
	 */
	protected int getTopRowViewResourceId() { return R.layout.top_row; }

	/**
	 * Called when user clicks the home button;
	 * Finishes the activity immediately, using MainMenuUiActiviy.RESULT_CODE_GO_HOME return code. this will be propagated to the
	 * activities below.
	 */
	protected void onUserClickedHome() {
		// Activities below finish on this code unless it is 0 or their own result code, so it
		// unwinds toward the main menu.
		setResult(MainMenuUiActivity.RESULT_CODE_GO_HOME);
		finish();
	}

	/**
	 * Called when user clicks the previous button
	 * Finishes the activity immediately using the result code from the CANCEL_RESULT_CODE extra of this activity's intent
	 */
	protected void onUserClickedPrevious() {
		// The default 0 makes the caller's onActivityResult stop propagation, so previous returns
		// exactly one step.
		int resultCode = getIntent().getIntExtra("CANCEL_RESULT_CODE", 0);
		setResult(resultCode);
		finish();
	}

	/**
	 * Called when the user click the next button.
	 *
	 */
	protected void onUserClickedNext() {
		// The request code is not checked on return. onActivityResult reacts only to the result
		// code.
		if (getFlowNext() != null)
			startActivityForResult(getFlowNext(), 1);
	}

	/**
	 * overrides the finish function - each activity that finishes returns to its previous state, so the slide left to right
	 * will create a navigational feeling. (when overridden, call this method)
	 */
	public void finish() {
		// The transition is set after super.finish() so that it applies to this closing animation.
		super.finish();
		backwordSupport_overridePendingTransition(R.anim.slide_left_to_right_enter, R.anim.slide_left_to_right);
	}

	/**
	 * Gets the layout resource id for the activity content.
	 *
	 * @return the content view resource id
	 */
	protected abstract int getContentViewResourceId();

	/**
	 * Gets the row view resource id for the bottom row - typically only next/prev buttons.
	 *
	 * @return the bottom row view resource id
	 */
	protected abstract int getBottomRowViewResourceId();


	/**
	 * Gets the result code for the activity - for slide-to-next mechanism - each activity must have a result code that is
	 * returned to a "flow" on next, and this result code must be specified here for recognition of the chaining
	 *
	 * @return the this activity result code
	 */
	protected abstract int getThisActivityResultCode();


	/** The form title id. */
	private int mFormTitleId;

	/** The progress drawable id. */
	private int mProgressDrawableId;

	/**
	 * Sets whether the screen is kept on while this activity's window is shown.
	 *
	 * @param keepOn the keep on
	 */
	public void setKeepScreenOn(boolean keepOn) {
		getWindow().getDecorView().setKeepScreenOn(keepOn);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-measure the content after a configuration change. The manifest must declare the
		// change for this method to be called.
		findViewById(android.R.id.content).requestLayout();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Gets the analytics page name.
	 *
	 * @return the analytics page name
	 */
	protected String getAnalyticsPageName(){
		return getLocalClassName();
	}

	/**
	 * Gets the tag for logging.
	 *
	 * @return the tag
	 */
	protected abstract String getTag();
}
