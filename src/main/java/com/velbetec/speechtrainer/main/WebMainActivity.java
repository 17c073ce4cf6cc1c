/*
 * Acts as the launcher screen. It shows a branded splash, then polls once a second until the
 * application initializer reports done or failed, and then loads the plankton login page into an
 * embedded WebView with any stored username and password added as query parameters. The page's
 * result comes back through onPlanktonDone. On success with a session, the activity reports
 * progress and starts a welcome unit, a random welcome video or the main menu. Child activities
 * return through onActivityResult, which either moves on to the main menu after a pre-menu
 * activity or finishes the app and releases the recognizer channel. A queued login poll is removed
 * on pause and posted again on resume.
 */
package com.velbetec.speechtrainer.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.ApplicationInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.backup.CloudBackupRequester;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.plankton.PlanktonJavaScript;
import com.velbetec.speechtrainer.plankton.PlanktonWebViewConfigurator;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.ui.PopupVideoUiActivity;
import com.velbetec.speechtrainer.ui.UiActivityBase;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.File;
import java.io.FilenameFilter;

public class WebMainActivity extends Activity implements PlanktonJavaScript.OnPlanktonActionsListener {

    private static final String TAG = "SP_ST MainActivity";
    /**
     * Request code for the main menu; whatever result the main menu returns, onActivityResult
     * finishes this activity.
     */
    private static final int MAIN_MENU_REQUEST_CODE = 99;
    /**
     * Request code shared by the welcome unit and the welcome video; a result other than RESULT_OK
     * with this code leads on to the main menu, while RESULT_OK still finishes the activity.
     */
    private static final int PRE_MAIN_MENU_REQUEST_CODE = 2;

    private Handler mHandler;
    /**
     * Set in onPause when a login poll was queued, so that onResume can post it again after the
     * queue was cleared.
     */
    private boolean mLoginPendingOnPause = false;

    /**
     * Message id for the initialization poll; the handler posts it again every second until
     * initialization is done or failed.
     */
    private static final int MSG_ID_DO_LOGIN = 12312;
    /**
     * Name of the shared preferences file holding the flag that records whether the welcome unit
     * has already been started.
     */
    public static final String SHARED_PREF_TUTORIALS = "tutorials";

    /**
     * Hosts the plankton page, and the back key consults its history before closing the activity.
     */
    private WebView mWebViewRegisterAtPlankton;

    /**
     * Selects which splash spinner is visible: none, the plain waiting spinner, or the spinner
     * shown while assets are copied on first run.
     */
    public enum SpinnerType { None, Waiting, FirstRunWaiting }

    protected View mCopyingSpinning = null;
    protected View mWaitingSpinning = null;

    protected void backwordSupport_overridePendingTransition(int enter_anim, int exit_anim) {
    	UiActivityBase.backwordSupport_overridePendingTransition(this, enter_anim, exit_anim);
    }
    
    /**
     * Back steps through the WebView history first; only when there is no earlier page does the
     * key reach the default handling, which normally closes the activity.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// If goBack() is possible lets go back
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebViewRegisterAtPlankton.canGoBack()) {
	    	mWebViewRegisterAtPlankton.goBack();
	        return true;
	    }
	
	    // If goBack() is NOT possible continue onKeyDown,
	    // most probably have to close activity
		return super.onKeyDown(keyCode, event);
    }

    /**
     * Orientation and the no-title, fullscreen window features are set before super.onCreate and
     * setContentView, because Android requires window features to be requested before content is
     * added.
     */
    @Override
    public void onCreate(final Bundle icicle)
	{
		// use our orientation from resources
    	final boolean supportsLandscape = getResources().getBoolean(R.bool.settings_supports_landscape);
    	if (supportsLandscape) {
    		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else {
    		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		
    	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
		super.onCreate(icicle);
		AlarmReceiver.setAlarms(getApplicationContext(), true);
		backwordSupport_overridePendingTransition(R.anim.zoom_in, 0);
		setContentView(R.layout.splash);
		
		mCopyingSpinning = findViewById(R.id.splash_copying_spinning);
		mWaitingSpinning = findViewById(R.id.splash_spinning);

       mWebViewRegisterAtPlankton = (WebView) findViewById(R.id.activity_web_view);
       // The activity is passed twice; it is also the OnPlanktonActionsListener whose
       // onPlanktonDone continues the flow.
       PlanktonWebViewConfigurator.configureWebView(mWebViewRegisterAtPlankton, this, this);

       // Splash branding
       findViewById(R.id.splash_view).setBackgroundResource(TrainerApplication.getBranding().getSplashScreenBackgroundResourceId());
       findViewById(R.id.splash_view).invalidate();

		// Check for initialization:
        mHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case MSG_ID_DO_LOGIN:
					final ApplicationInitializer init = TrainerApplication.getIniter();
					// Make sure that application was initialized.
					if (!init.isInitializationDone() && !init.isInitializationFailed()) {
						SpLog.d(TAG, "AppInit did not finished yet. Showing spinner.");
						
						// Copying assets selects the first-run spinner; any other wait shows the
						// plain waiting spinner.
						if (init.isCopyingAssetsFiles() && !init.isInitializationDone() && !init.isInitializationFailed()) {
							SpLog.d(TAG, "AppInit is copying files.");
							setWaitingSpinnerVisibility(SpinnerType.FirstRunWaiting);
						}
						else {
							SpLog.d(TAG, "AppInit is delaying.... (it's OK).");
							setWaitingSpinnerVisibility(SpinnerType.Waiting);
						}

						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ID_DO_LOGIN), 1000);

					}
					else {
						SpLog.d(TAG, "AppInit finished.");
						
						doPlankton();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
        };
        // The first poll is delayed by one second, so the splash shows for at least that long even
        // when initialization has already finished.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ID_DO_LOGIN), 1000);

	}
    
    /* -------- Plankton Activity Stuff ----------- */

	private void doPlankton() {
	    // Loading plankton, with the last known credentials if there are any.
    	final String planktonUrl = TrainerApplication.getConfig().getLmsServerAddress() + "/plankton/plankton";
    	// When the user data is null or has no username, the bare plankton URL is loaded.
    	final UserDataManager u = TrainerApplication.getLmsConnector().getUserData();
    	String urlWithUserNamePassword = planktonUrl;
    	
    	if (u != null && !TextUtils.isEmpty(u.getUsername())) {
			final String lastUserName = u.getUsername();
			final String lastPassword = u.getPassword();

			// Both values go through Uri.encode so that characters such as & or = cannot split the
			// query; for example, user a&b becomes user_name=a%26b.
			if (!TextUtils.isEmpty(lastUserName))
				urlWithUserNamePassword += "?user_name=" + Uri.encode(lastUserName) + "&password=" + Uri.encode(lastPassword);
    	}
		
		mWebViewRegisterAtPlankton.setVisibility(View.VISIBLE);
        mWebViewRegisterAtPlankton.loadUrl(urlWithUserNamePassword);
	} 
	
	/**
	 * Any nonzero result ends the app and releases the recognizer channel. Zero with no LMS
	 * session id loads the plankton page again. Zero with a session reports client progress, then
	 * starts a pre-menu activity if one applies and the main menu otherwise.
	 */
	@Override
	public void onPlanktonDone(final int planktonResult) {
		if (planktonResult != 0) {
			SpLog.d(TAG, "Got back plankton with failed! Application is done.");
			finish();
			RecognizerChannelProvider.releaseChannel();
		}
		else {
			final UserDataManager user = TrainerApplication.getLmsConnector().getUserData();
			if (TextUtils.isEmpty(user.getCurrentLmsSessionId())) {
				SpLog.d(TAG, "Got back plankton with success, but no session! Doing plankton.");
				doPlankton();
			}
			else {
                TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());
				
				// Once logged in, lets see if we want to display some stuff...
				if (!preMainMenuStuff())
					gotoMainMenu();
			}
		}
	}

	/**
	 * A new intent delivered to the running activity starts the initialization poll again, which
	 * reaches doPlankton after a second.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
        SpLog.d(TAG, "onNewIntent for MainActivity!!! Signing in...");
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ID_DO_LOGIN), 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending state is read before removeMessages clears it, since afterwards hasMessages
		// would always report false.
		mLoginPendingOnPause = mHandler.hasMessages(MSG_ID_DO_LOGIN);
		mHandler.removeMessages(MSG_ID_DO_LOGIN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLoginPendingOnPause) {
			mLoginPendingOnPause = false;
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ID_DO_LOGIN), 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        SpAnalytics.onSessionEnded(this);
	}

	/**
	 * RESULT_OK from any child is treated as the child failing and finishes the app. Any other
	 * result, such as RESULT_CANCELED when the user backs out, leads to the main menu only for
	 * PRE_MAIN_MENU_REQUEST_CODE; from the main menu or any other request it finishes the app.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (resultCode)
		{
		case RESULT_OK:
			SpLog.d(TAG, "Got back to Main Activity (child failed). Application is done.");
			this.finish();
			RecognizerChannelProvider.releaseChannel();
			break;
			
		default:
			if (requestCode == PRE_MAIN_MENU_REQUEST_CODE) {
				gotoMainMenu();
			}
			else {
				SpLog.d(TAG, "Got back to Main Activity (?). Application is done.");
				this.finish();
				RecognizerChannelProvider.releaseChannel();
			}
			break;
		}
	}
	
	/**
	 * Derives the default credential from the device's physical identification, as reported by the
	 * application details.
	 */
	protected String getDefaultCredential() { 
		return TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
	} 

	/**
	 * Returns true when it has started a child activity with PRE_MAIN_MENU_REQUEST_CODE; the
	 * caller then must not open the main menu, because onActivityResult does that when the child
	 * returns. shouldStartWelcomeUnit runs before the license check, so the first-run flag is
	 * stored even when the welcome unit is then not started and a welcome video is tried instead.
	 */
	private boolean preMainMenuStuff() {
		boolean invokePreMainMenuActivity = false;
		boolean startWelcomeUnit = shouldStartWelcomeUnit();
		
		// Starts the welcome unit on first run, otherwise possibly a random welcome video.
		if (startWelcomeUnit && LmsConnectorImpl.isApplicationAsrLicensed()) {
		    // Unit id 0 is the same unit whose metadata shouldStartWelcomeUnit checked.
		    final long idOfFirstUnit = 0;
		    
		    final Intent intent = UnitFlowStrategyFactory.getStrategy("Welcome").constructNodes(idOfFirstUnit, getApplicationContext());
		    startActivityForResult(intent, PRE_MAIN_MENU_REQUEST_CODE);
		    invokePreMainMenuActivity = true;
		} else {
		    final String pathToFile = getWelcomeVideo();

		    if (!TextUtils.isEmpty(pathToFile)) {
		        final Intent popUpVideoUi = new Intent(getApplicationContext(), PopupVideoUiActivity.class);
		        popUpVideoUi.putExtra("path_to_video_file", pathToFile);
		        startActivityForResult(popUpVideoUi, PRE_MAIN_MENU_REQUEST_CODE);
		        invokePreMainMenuActivity = true;
		    }
		}
		
		return invokePreMainMenuActivity;
	}

	
	/**
	 * Ten minutes: 10 * 60 * 1000 = 600000 ms between welcome videos.
	 */
	private static final int MINIMUM_TIME_BETWEEN_HELLO_VIDEOS = 10 * 60 * 1000; // 10 minutes in ms.

    /**
     * Static, so the interval holds across instances of this activity for the life of the process;
     * because it starts at 0, the first check always passes.
     */
    private static long msLastTimeHelloVideoPlayed = 0;

	/**
	 * Returns the full path of a randomly chosen welcome video, or null when the interval has not
	 * passed or no file matches. For example, after a play at 1,000,000 ms, a call at 1,500,000 ms
	 * gives 500,000, which is less than 600,000, so it returns null.
	 */
	private String getWelcomeVideo() {
		String path = null;
	    final long timeNow = System.currentTimeMillis();

	    // Let's check if we need to show it.
	    boolean shouldShowWelcomeVideo = (timeNow - msLastTimeHelloVideoPlayed >= MINIMUM_TIME_BETWEEN_HELLO_VIDEOS);

	    if (shouldShowWelcomeVideo) {
	        // Bumping the timer.
	        msLastTimeHelloVideoPlayed = timeNow;

	        // Get down to choose the file.
	        final String welcomeFolder = TrainerApplication.getConfig().getStoragePath() + "welcome/";
	        final File   folder        = new File(welcomeFolder);
	        final String files[]       = folder.list(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String fileName) {
                    // Matches names that start with welcome_video_ and contain .mp4 anywhere, such
                    // as welcome_video_2.mp4.
                    return (fileName.contains(".mp4") && (fileName.startsWith("welcome_video_")));
                }
            });
	        
	        // File.list returns null when the folder is missing or cannot be read, and that case
	        // is handled the same as an empty folder.
	        if (files == null || files.length == 0) {
	            SpLog.d(TAG, "No welcome videos were found on system.");
	        }
	        else {
	            // nextInt(n) picks an index from 0 to n-1; with three files the result is 0, 1 or
	            // 2.
	            final int        selected  = TrainerApplication.getApplicationRandomizer().nextInt(files.length);
	            final String     selectedName = files[selected];
	            SpLog.d(TAG, "Will use video " + selected + " out of " + files.length);
	            
	            path = welcomeFolder + selectedName;
	        }
	    }
	    
	    return path;
	}

	/**
	 * Returns true only on the first call that finds metadata for unit 0. That call stores
	 * tutorial_initial_setup_ran as true and requests a cloud backup of the prefs, so later calls
	 * return false. If the flag is unset but the unit is missing, the flag stays false and later
	 * calls check again.
	 */
	private boolean shouldStartWelcomeUnit() {
		boolean startHere = false;
		// Check if we should start the demo unit:
	    // if no demo was ran yet, then we should go to the demo unit.
		final SharedPreferences tutPrefs = getApplicationContext().getSharedPreferences(SHARED_PREF_TUTORIALS, MODE_PRIVATE);
			final boolean welcomeRan = tutPrefs.getBoolean("tutorial_initial_setup_ran", false);
			
			if (!welcomeRan) {
				// Checking if we actually have a unit with this id:
				final long idOfFirstUnit = 0;
				
				if (UnitsProvider.getInstance().getUnitMetadata(idOfFirstUnit) != null) {
				    // Updating the prefs:
					final SharedPreferences.Editor editor = tutPrefs.edit();
					editor.putBoolean("tutorial_initial_setup_ran", true);
					// commit writes synchronously, so the flag is persisted before the backup is
					// requested.
					editor.commit();
					
					startHere = true;
					
                    // Backing up the updated prefs.
					CloudBackupRequester.requestPrefsBackupToTheCloud();
				}
				else {
					SpLog.w(TAG, "No initial welcome unit found!");
				}
			}

		return startHere; 
	}

	/**
	 * Started for a result so that its return reaches onActivityResult, which then finishes this
	 * activity.
	 */
	private void gotoMainMenu() {
        startActivityForResult(new Intent(getApplicationContext(), MainMenuUiActivity.class), MAIN_MENU_REQUEST_CODE);
	}

	/**
	 * At most one spinner is visible, and None hides both. Hidden spinners are set to INVISIBLE,
	 * which keeps their layout space, and the null checks cover layouts that lack either view.
	 */
	private void setWaitingSpinnerVisibility(final SpinnerType type) {
		boolean showWaitingSpinner = false;
		boolean showFirstRunCopyingSpinner = false;
		
		switch (type) {
		case None:
			break;

		case Waiting:
			showWaitingSpinner = true;
			break;
		
		case FirstRunWaiting:
			showFirstRunCopyingSpinner = true;
			break;
		}
		
		if (mWaitingSpinning != null)
			mWaitingSpinning.setVisibility(showWaitingSpinner ? View.VISIBLE : View.INVISIBLE);
		if (mCopyingSpinning != null)
			mCopyingSpinning.setVisibility(showFirstRunCopyingSpinner ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Asks the content view for a fresh layout pass on each configuration change this activity
	 * handles itself.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		findViewById(android.R.id.content).requestLayout();
		super.onConfigurationChanged(newConfig);
	}
}
