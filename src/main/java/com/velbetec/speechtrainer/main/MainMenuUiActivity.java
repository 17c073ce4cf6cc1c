package com.velbetec.speechtrainer.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Vendor;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.plankton.VelbeTecWebViewClient;
import com.velbetec.speechtrainer.ui.HelpUiActivity;
import com.velbetec.speechtrainer.ui.SendBugReportUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;
import com.velbetec.speechtrainer.ui.UiActivityBase;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.plankton.GeneralWebViewUiActivity;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.File;
import java.io.IOException;

/**
 * This is the application's main activity.
 * The main purpose of this is to act as the main application navigation menu. 
 */
public class MainMenuUiActivity extends UiActivityBase {

	/** A logger tag for this class **/
	private static final String TAG = "SP_ST MainForm";

	/** A randomly generated result code identifying this activity. */
	public static final int RESULT_CODE_GO_HOME = TrainerApplication.getApplicationRandomizer().nextInt(20000000)+1;
	
	/** An id for the settings menu*/
	private static final int MENU_SETTINGS = 0;
	

	/** The webview for the vendor banner */ 
	private WebView mBannerView;

	/** The helper referance to the Handler for the peeping animation. */
	private Handler mPeepingHandler;
	/** the peeking button */
	private ImageView mPeekingButton;

	/**
	 * Index of the peeking image currently shown. It stays in 0..NUM_PEEKING_IMAGE_LEVELS-1, and 0
	 * is the resting frame.
	 */
	private int mCurrentPeekingIconLevel = 0;

	/** The wait interval when showing the opening image */
	private static final int PEEPING_LONG_WAIT = 7500;
	
	/** The wait interval between the peeping images */
	private static final int PEEPING_SHORT_WAIT = 600;

	/** The number of levels in this image */
	private static final int NUM_PEEKING_IMAGE_LEVELS = 5;
	
	/** The animation handler  */
	private final Runnable mPeepingVelbeTecRunnable = new Runnable() {
		@Override
		public void run() {

			// Steps to the next frame and wraps to 0 after the last one. For example, 4 becomes 5,
			// and 5 % 5 gives 0.
			mCurrentPeekingIconLevel++;
			mCurrentPeekingIconLevel = mCurrentPeekingIconLevel %NUM_PEEKING_IMAGE_LEVELS;
			mPeekingButton.setImageLevel(mCurrentPeekingIconLevel);
		
			// Drops any pending run so that only one callback is ever queued, even if onResume
			// already posted one.
			mPeepingHandler.removeCallbacks(mPeepingVelbeTecRunnable);
			
			// Level 0 stays for 7500 ms and levels 1 to 4 stay for 600 ms each. A full cycle is
			// therefore 7500 + 4*600 = 9900 ms.
			if (mCurrentPeekingIconLevel == 0){
				mPeepingHandler.postDelayed(mPeepingVelbeTecRunnable, PEEPING_LONG_WAIT);
			} else {
				mPeepingHandler.postDelayed(mPeepingVelbeTecRunnable, PEEPING_SHORT_WAIT);
			}
		}
	};
	
	@Override
	protected int getBottomRowViewResourceId() {
		return -1; // there is no bottom row for the main menu
	}

	@Override
	protected int getTopRowViewResourceId() {
		return R.layout.top_row_main;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.main_menu_items_layout;
	}

	@Override
	protected int getProgressImageResourceId() {
		return -1; // no progress image on this item
	}
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);  // this has to be called before the super.onCreate()
		
		// initiate the UI layout
		super.onCreate(savedInstanceState); 
		
		// For each main menu command, find its view and set up a listener that executes the command
		
		TargetManagerCommand [] commands = TrainerApplication.getBranding().getMainMenuCommands().getAllManagersCommands();
		SpLog.d(TAG, "Have " + commands.length + " main menu commands:");
		
		// Go over the buttons and set listeners
		for (final TargetManagerCommand command: commands) {
			
			// Commands whose action id has no view in this layout are skipped without notice.
			View button = findViewById(command.getActionId());
			
			if (button != null) {
				SpLog.d(TAG, " * Command: " + command.getName() + " will be associated with view " + button.getId());
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Starts the child with request code 1, so its result arrives in
						// onActivityResult below.
						command.execute(MainMenuUiActivity.this); 
					}
				});
			}
		}

		final View helpView = findViewById(R.id.info_image_button);
		if (helpView != null) {
			helpView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						startActivity(new Intent(MainMenuUiActivity.this, HelpUiActivity.class));						
				}
			});
		}
		
		// Created on the main thread, so the peeking callbacks run on the UI thread.
		mPeepingHandler = new Handler();

		final View completeBottomButtons = findViewById(R.id.bottom_buttons_only_layout);
		final View buttons_layout = findViewById(R.id.main_expand_options_layout);
		
		final Animation bottomLayoutVisibleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_bar_right_to_left);
		// Sliding in: the options become visible as the slide starts so they are seen moving. The
		// close icon is set only once the slide ends.
		bottomLayoutVisibleAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
				buttons_layout.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mPeekingButton.setImageResource(R.drawable.general_expand_options_close);
			}
		});
		
		final Animation bottomLayoutGoneAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_bar_left_to_right);
		// Sliding out: the icon switches back at once. The options are hidden only at the end so
		// they stay visible while sliding away.
		bottomLayoutGoneAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
				mPeekingButton.setImageResource(R.drawable.general_expand_options);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				buttons_layout.setVisibility(View.GONE);
			}
		});
		
		// The animation listeners above use this field. They only fire after a click, which comes
		// after this assignment.
		mPeekingButton = (ImageView) findViewById(R.id.main_expand_buttons_button);
		final ImageView arrow = (ImageView) findViewById(R.id.main_expand_buttons_arrow);
		
		mPeekingButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					// The visibility of the options layout is the open/closed state. Any value
					// other than VISIBLE counts as closed.
					if (buttons_layout.getVisibility() != View.VISIBLE){
						completeBottomButtons.startAnimation(bottomLayoutVisibleAnimation);
					} else {
						completeBottomButtons.startAnimation(bottomLayoutGoneAnimation);
					}
					
					int level = arrow.getDrawable().getLevel();	// get current level
					// Assumes the arrow level is 0 or 1. Any other starting level would leave that
					// range.
					arrow.setImageLevel(1-level);				// toggle between 0 and 1
					
					// Force a re-layout of the bottom buttons
					findViewById(R.id.main_bottom_buttons).requestLayout();
				}
		});
		
	
		findViewById(R.id.main_facebook_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Go to forum
				Intent intent = new Intent(getApplicationContext(), GeneralWebViewUiActivity.class);
				
				String lmsServer = TrainerApplication.getConfig().getLmsServerAddress();
	
				// Server and session id are joined without encoding. A null session id becomes the
				// text "null" in the URL.
				String sessionId = TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId();
				
				String url = lmsServer + "/app_link_redirect?session_id=" + sessionId + "&link_name=forum";
				
				intent.putExtra("EXTRA_KEY_URL_STRING", url);
				startActivity(intent);	
			}	
		});
		
		findViewById(R.id.main_share_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				SpAnalytics.onShare(SpAnalytics.ShareAction.App, 0);
				
				Intent shareIntent = new Intent();
				
				shareIntent.setAction(Intent.ACTION_SEND);
		        shareIntent.setType("image/png");
		        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_application_title, getText(R.string.app_name)));
		        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_application_text, getText(R.string.site_url)));
		        File imageFile = new File(TrainerApplication.getConfig().getStoragePath(), "application_share_image.png"); 
		        try {
					// A failed copy is only logged. The stream extra below is still added with the
					// same path.
					AssetsDataAccess.copyAssetFileToCard(MainMenuUiActivity.this, "application_share_image.png", imageFile);
				} catch (IOException e) {
					SpLog.w(TAG, "Failed to copy application sharing iamge " + imageFile);
				}
		        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				
				// With no app able to handle the share, a toast is shown instead.
				try {
					Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share_application_chooser_title, getText(R.string.app_name)));
					SpLog.i(TAG, "Will share applicaiton using " + chooser);
					
					startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_way_to_share, Toast.LENGTH_LONG).show();
				}	
			}
		});
		
		findViewById(R.id.main_feedback_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				final Intent sendMail = new Intent();
				
				sendMail.setAction(Intent.ACTION_SEND);
				sendMail.setType("plain/text");
				sendMail.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.feedback_emails));

				sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_hi_subject, getText(R.string.app_name), TrainerApplication.getApplicationDetails().getApplicationVersionName()));
				// Starts with an empty body. Only the problem choice below replaces the subject
				// and the body.
				sendMail.putExtra(Intent.EXTRA_TEXT, "");

				final AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuUiActivity.this);
				final ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.custom_feedback_type_chooser, null);
				
				
				builder.setView(layout);
				final AlertDialog alert = builder.create();
				
				// One listener serves both dialog buttons. Any id other than the problem button
				// counts as general feedback.
				final View.OnClickListener listener = new View.OnClickListener() {	
					public void onClick(View view) {
						if (view.getId() == R.id.problem_feedback_button) {
							sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_problem_subject, getText(R.string.app_name), TrainerApplication.getApplicationDetails().getApplicationVersionName()));
							
							// The leading blank lines leave room for the user's own text above the
							// user summary and system info.
							sendMail.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + TrainerApplication.getLmsConnector().getUserData().getUserDataSummary() + "\n"+ SendBugReportUiActivity.getSysInfo());
							sendMail.putExtra(Intent.EXTRA_STREAM, ChewbaccaUncaughtExceptionHandler.getLogcatFile());

							SpAnalytics.onFeedback(SpAnalytics.FeedbackAction.Problem, 0);
						} else {
							SpAnalytics.onFeedback(SpAnalytics.FeedbackAction.Feedback, 0);
						}
							
						// The chooser dialog is closed before the chooser starts.
						alert.dismiss();
						
						try {
							Intent chooser = Intent.createChooser(sendMail, getText(R.string.feedback_chooser_title));
							SpLog.i(TAG, "Will send feedback using " + chooser);
							
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.feedback_failed_to_send_email, Toast.LENGTH_LONG).show();
						}
					}
				};
				
				Button problemButton = (Button) layout.findViewById(R.id.problem_feedback_button);
				problemButton.setOnClickListener(listener);
				Button miscButton = (Button) layout.findViewById(R.id.misc_feedback_button);
				miscButton.setOnClickListener(listener);
				
				alert.show();
			}
		});
		
		
		// If the layout has a banner webview, initialize it here
		mBannerView = (WebView) findViewById(R.id.vendor_banner);
		if (mBannerView != null) { 
			mBannerView.getSettings().setJavaScriptEnabled(true);
			mBannerView.getSettings().setBuiltInZoomControls(false);
			mBannerView.getSettings().setLightTouchEnabled(false);
			mBannerView.getSettings().setPluginsEnabled(false);
			mBannerView.setLongClickable(false);
			mBannerView.clearCache(true); // Clear any previously cached banner content
			mBannerView.setWebViewClient(new VelbeTecWebViewClient(this) {
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					
					// Hide the WebView on error, without the base class's popup, which would close
					// the main menu.
					// A failed load hides the banner. The next setVendorBannerUrl call makes it
					// visible again.
					mBannerView.setVisibility(View.GONE);
				};

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The click is counted before deferring to the base class decision.
					SpAnalytics.onBannerClicked();
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				@Override
				protected boolean shouldOpenUrlsByIntent() {
					return true;
				}
			});
	
			// Get the vendor banner URL after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setVendorBannerUrl();
				}
			}, 80);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		SpAnalytics.trackPageView(getAnalyticsPageName());
		
		// Each resume restarts the animation from the resting frame with the long wait. onPause
		// removes it, so it only runs while the activity is in the foreground.
		mCurrentPeekingIconLevel = 0;			
		mPeekingButton.setImageLevel(mCurrentPeekingIconLevel);
		mPeepingHandler.postDelayed(mPeepingVelbeTecRunnable, PEEPING_LONG_WAIT);
	}
	

	@Override
	protected String getAnalyticsPageName() {
		return "main_menu";
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		mPeepingHandler.removeCallbacks(mPeepingVelbeTecRunnable);
	}

	/**
	 * Asks the user to confirm quitting when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// The back key is always consumed here, whether or not the user confirms quitting.
	    	PopupsCreator.showPopup(this, getText(R.string.app_name), getText(R.string.confirm_quit), DialogInterface.BUTTON_NEGATIVE, new PopupsCreator.OnPopupClosedListener() {
				
				@Override
				public void onPopupClosed(int buttonClicked) {
					switch (buttonClicked) {
					// Only button code 1 quits, handing RESULT_OK to the caller. Every other code
					// leaves the activity open.
					case 1:
						MainMenuUiActivity.this.setResult(Activity.RESULT_OK); 
						MainMenuUiActivity.this.finish();
						break;
					default:
						break;
					}
				}
			});
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Provides the title to be displayed while this activity is displayed
	 */
	@Override
	protected int getFormTitleResourceId() {
		return R.string.main_title;
	}
	
    /** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id must match the case handled in onOptionsItemSelected.
        menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }
	
	/** Handles menu item selection */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            startActivity(new Intent(getApplicationContext(), SettingsUiActivity.class));
            return true;
        }
        // Unknown items are reported as not handled.
        return false;
    }

    /**
     * The result from any child activity that finished with result ok will finish this activity too.
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		SpLog.d(TAG, "Main Menu got result from child: " + resultCode);
		
		// RESULT_OK from any child closes the menu. Every child is started with request code 1, so
		// requestCode isn't checked. Result codes other than the two tested ones leave the menu
		// open.
		if (resultCode == Activity.RESULT_OK) {
			SpLog.i(TAG, "Child has failed! Application will exit.");
			setResult(Activity.RESULT_OK);
			finish();
		} else if (resultCode == MainActivity.CHILD_REQUESTED_RE_SIGNING){
			// Pass the child's result up and finish
			this.setResult(resultCode);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (this.isFinishing()) {
			// Applied only when the activity is finishing, not when it is destroyed for any other
			// reason.
			setResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getThisActivityResultCode() {
		// Fixed for as long as the class stays loaded. The value lies in 1..20000000.
		return RESULT_CODE_GO_HOME;
	}

    /**
     * Shows the vendor banner from the given web-page.
     * 
     * @param pageUrl the URL to display. If it's null or empty, we'll display an "empty" web page.
     */
	protected void setVendorBannerUrl(final String pageUrl) {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.VISIBLE);
			// Color 0 is fully transparent ARGB, so the layout shows through the banner.
			mBannerView.setBackgroundColor(0);
			// Long clicks, disabled in onCreate, are enabled once a banner is shown.
			mBannerView.setLongClickable(true);
	
			// For a null or empty URL, a blank transparent page keeps the banner area in place.
			if (TextUtils.isEmpty(pageUrl)) {
				String data = "<html><body><div style='background-color: transparent;font-family:Helvetica,Arial,sans-serif;'>&nbsp;</div></body></html>";
	            SpLog.d(TAG, "No data from Banner. Will use empty HTML");
	            
				mBannerView.loadData(data, "text/html", "utf-8");
				mBannerView.reload();
			} else {
				SpLog.d(TAG, "Going to display vendor banner from %s", pageUrl);
				mBannerView.loadUrl(pageUrl);
			}
		}
	}

	/**
	 * Gets the banner URL for the current user session, and sets it as the URL of the WebView.
	 */
	protected void setVendorBannerUrl() {
		// Without a connector, user data or a non-empty session id, the banner is left untouched.
		final LmsConnector lms = TrainerApplication.getLmsConnector();
		if (lms != null) {
			final UserDataManager user = lms.getUserData();
			if (user != null) {
				final String sessionId = user.getCurrentLmsSessionId();
				
				if (!TextUtils.isEmpty(sessionId)) {
					setVendorBannerUrl(Vendor.getVendorBannerUrl(sessionId));
				}
			}
		}	
	}

}
