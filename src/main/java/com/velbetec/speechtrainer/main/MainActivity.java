/*
 * Shows a branded splash screen, signs the user in, and then hands off to the main menu. onCreate
 * sets up the window and orientation, schedules alarms and starts the billing provider. If that
 * provider must finish initializing first, the wait runs in a background task before signIn is
 * called. signIn picks credentials in this order: stored username and password, then the billing
 * user id, then either a login screen or a device identifier. LmsSignIn reports back through
 * onFinished, which holds the splash for a minimum time and then opens the welcome content, the
 * main menu, or a failure popup. Child activities return through onActivityResult, which routes on
 * result code and request code.
 */
package com.velbetec.speechtrainer.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.backup.CloudBackupRequester;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.ui.PopupVideoUiActivity;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;
import com.velbetec.speechtrainer.ui.UiActivityBase;
import com.velbetec.speechtrainer.ui.credentials.UserLoginUiActivity;
import com.velbetec.speechtrainer.ui.helpers.LmsServerMessagesListener;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.File;
import java.io.FilenameFilter;
import java.net.SocketTimeoutException;

public class MainActivity extends Activity implements LmsSignIn.LmsSignInListener {
	private static final String TAG = "SP_ST MainActivity";
	/**
	 * Created first in onCreate, because signIn posts the delayed spinner check to it and onPause
	 * clears that check.
	 */
	private MainActivityHandler mHandler;
	/**
	 * A child activity returns this result code to make onActivityResult run signIn again.
	 */
	public static final int CHILD_REQUESTED_RE_SIGNING = 444353;
	private static final int CREDENTIALS_UI_REQUEST_CODE = 3;
	private static final int SETTINGS_UI_REQUEST_CODE = 4;
	private static final int PRE_MAIN_MENU_REQUEST_CODE = 2;
	protected static final int MAIN_MENU_REQUEST_CODE = 99;
    private static final int MINIMUM_SPLASH_SCREEN_TIME = 2500;// Ms
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final int MINIMUM_TIME_BETWEEN_HELLO_VIDEOS = 10 * 60 * 1000;// 10 Min
    /**
     * Static, so it lasts for the process rather than one activity instance. Starting at 0 lets
     * the first getWelcomeVideo call pass the interval check.
     */
    private static long msLastTimeHelloVideoPlayed = 0;

    private LmsServerMessagesListener mMessagesListner;
	private LmsSignIn mSigniner;
	/**
	 * Both spinners are looked up in the splash layout and null-checked before each use.
	 */
	protected View mCopyingSpinning = null;
	protected View mWaitingSpinning = null;
	/**
	 * Set when signIn starts; onFinished subtracts it from the current time to find how much of
	 * the minimum splash time is left.
	 */
	private long mSignInStartTime = 0;
	
	public static final String SHARED_PREF_TUTORIALS = "tutorials";

    protected void backwordSupport_overridePendingTransition(int enterAnim, int exitAnim) {
        UiActivityBase.backwordSupport_overridePendingTransition(this, enterAnim, exitAnim);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mHandler = new MainActivityHandler(this);

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The bool resource locks the screen to one orientation, portrait or landscape, rather
        // than following the sensor.
        if (!getResources().getBoolean(R.bool.settings_supports_landscape)) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
		super.onCreate(savedInstanceState);
        AlarmReceiver.setAlarms(getApplicationContext(), true);
        backwordSupport_overridePendingTransition(R.anim.zoom_in, 0);

		setContentView(R.layout.splash);
        mWaitingSpinning = findViewById(R.id.splash_spinning);
        mCopyingSpinning = findViewById(R.id.splash_copying_spinning);
        findViewById(R.id.splash_view).setBackgroundResource(TrainerApplication.getBranding().getSplashScreenBackgroundResourceId());
        findViewById(R.id.splash_view).invalidate();
		mMessagesListner = new LmsServerMessagesListener(this);
		
		initBillerThenSignin();
	}

	private void initBillerThenSignin() {
		// BillingServiceProvider.get returns null when no provider matches the configured id;
		// sign-in then starts at once.
		BillingServiceProvider biller = BillingServiceProvider.get(getResources().getString(R.string.billing_service_id));
		boolean shouldWait = (biller != null && biller.initProvider(this));
		
		if (!shouldWait) {
			signIn();
		} else {
			new AsyncTask<Void, Void, SocketTimeoutException>(){
				@Override
				protected SocketTimeoutException doInBackground(
						Void... params) {
					try {
						// waitInitialize blocks, so it runs in doInBackground. A timeout is
						// returned rather than thrown so that onPostExecute, on the UI thread, can
						// choose between signing in and showing the popup.
						biller.waitInitialize();
						return null;
					} catch (SocketTimeoutException e) {
						return e;
					}
				}
				
				@Override
				protected void onPostExecute(SocketTimeoutException result) {
					if (result == null) {
						signIn();
					} else {
					// After a billing timeout the only way out is this popup, and closing it
					// finishes the activity with no retry.
					PopupsCreator.showPopup(MainActivity.this, R.drawable.icon_launcher, getText(R.string.sign_in_failed_appstore_title), getText(R.string.sign_in_failed_appstore_body), -1, new PopupsCreator.OnPopupClosedListener(){
		
						@Override
						public void onPopupClosed(int buttonIdClicked) {
							MainActivity.this.finish();
						}
						
					});
					}
				}
			}.execute(new Void[0]);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		findViewById(android.R.id.content).requestLayout();
		super.onConfigurationChanged(newConfig);
	}

	protected void signIn() {
		SpAnalytics.onSessionStarted(this);

		mSigniner = new LmsSignIn(this);
		// The spinner check fires 50 ms after the splash minimum, at 2550 ms, once onFinished's
		// hold has ended. It carries the signer so the handler can ask whether sign-in has
		// finished.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MainActivityHandler.SHOW_SPINNER_MESSAGE_ID, mSigniner), MINIMUM_SPLASH_SCREEN_TIME + 50);
		
		mSignInStartTime = System.currentTimeMillis();
		
		String billerCred = getBillerCredential();
		
		// If user is defined to have name and password, don't bother and login with him
		UserDataManager userData = TrainerApplication.getLmsConnector().getUserData();
		// Stored credentials take priority over everything else. The signer is given null username
		// and password and an empty string.
		if (!TextUtils.isEmpty(userData.getUsername()) && !TextUtils.isEmpty(userData.getPassword())) {
			if (billerCred !=null) {
				// When a billing id exists, it replaces the stored username and password, with the
				// same id used for both.
				userData.setCredentials(billerCred, billerCred, false);
			}
			
			mSigniner.setParams(null, null, "", false);
			mSigniner.doLoginAsync();
			return;
		}

		// With no stored credentials, the billing user id is used as both username and password.
		if (null != billerCred) {
			mSigniner.setParams(billerCred, billerCred, "", false);
			mSigniner.doLoginAsync();
		} else {
			runCredentialsWindow();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		SpLog.d(TAG, "onNewIntent for MainActivity!!!");
		// setIntent makes getIntent return the new intent. Each new intent restarts the whole
		// sign-in.
		setIntent(intent);
		signIn();
	}
	
	@Override
	public void onLmsMessage(int titleResourceId, int messageResourceId, Object ... params) {
		// Each of the three LMS message callbacks is forwarded unchanged to the shared
		// LmsServerMessagesListener.
		mMessagesListner.onLmsMessage(titleResourceId, messageResourceId, params);
	}

	@Override
	public void onLmsMessage(int descrId, String messageBody) {
		mMessagesListner.onLmsMessage(descrId, messageBody);
	}
	
	@Override
	public void onLmsMessage(String title, String messageBody) {
		mMessagesListner.onLmsMessage(title, messageBody);
	}

	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the pending spinner message, so it cannot change spinner visibility while the
		// activity is paused.
		mHandler.clearAllPendingMessages();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SpAnalytics.onSessionEnded(this);

	}

	// LmsSignInListener
	@Override
	public void onFinished(LmsSignIn signer) {
		// Example: if sign-in took 900 ms, the thread that called onFinished sleeps 1600 ms. If it
		// took 3000 ms the remainder is negative and there is no sleep. All UI work afterwards is
		// posted with runOnUiThread.
		long timePassedInInit = System.currentTimeMillis() - mSignInStartTime;
		long timeLeftToSplashScreen = MINIMUM_SPLASH_SCREEN_TIME - timePassedInInit;
		if (timeLeftToSplashScreen > 0) {
			try {
				SpLog.d(TAG, "Sleeping in splash for " + timeLeftToSplashScreen);
				Thread.sleep(timeLeftToSplashScreen);
			} catch (InterruptedException e) {
				SpLog.exception(TAG, e);
			}
		}

		if (signer.hasFinishedSuccessfully()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TrainerApplication.getLmsConnector().reportClientProgress(MainActivity.this.getApplicationContext());
					// If preMainMenuStuff starts no child activity, the main menu opens directly.
					if (!preMainMenuStuff()) {
						gotoMainMenu();
					}
				}
			});
		} else if (signer.hasFinishedWithNetworkProblem()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Button 1 retries signIn. Button 2 opens settings, whose return goes through
					// onActivityResult and signs in again. Any other button id finishes the
					// activity.
					PopupsCreator.showPopup(
							MainActivity.this,
							R.drawable.icon_launcher,
							getText(R.string.sign_in_failed_network_title),
							getText(R.string.sign_in_failed_network_body), 
							-2, 
							new PopupsCreator.OnPopupClosedListener() {

								@Override
								public void onPopupClosed(
										int buttonIdClicked) {
									if (buttonIdClicked == 1) {
										signIn();
									} else if (buttonIdClicked == 2) {
										startActivityForResult(new Intent(
												getApplicationContext(),
												SettingsUiActivity.class),
												SETTINGS_UI_REQUEST_CODE);
									} else {
										finish();
									}
									
								}}, getText(R.string.retry), getText(R.string.settings));
				}
			});
		} else {
			// This branch covers any failure other than a network one. Closing the popup retries
			// signIn whatever button is pressed, and the recognizer channel is released right
			// after the popup is shown.
			final CharSequence title = getText(R.string.sign_in_failed_title); 
			final CharSequence message = getText(R.string.sign_in_failed_body);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupsCreator.showPopup(MainActivity.this, title, message, -1, new PopupsCreator.OnPopupClosedListener(){

						@Override
						public void onPopupClosed(int clickedButtonId) {
							signIn();
						}});
					
					RecognizerChannelProvider.releaseChannel();
				}
			});
		}
	}

	/**
	 * Returns the billing user id, or null when no provider matches the configured id. A null here
	 * sends signIn on to runCredentialsWindow.
	 */
	private String getBillerCredential() {
		BillingServiceProvider biller = BillingServiceProvider.get(getResources().getString(R.string.billing_service_id));
		if (biller!=null) {
			return biller.getUserId();
		} else {
			return null;
		}
	}

	/**
	 * The phone's physical identification is used as both username and password when login is not
	 * mandatory.
	 */
	protected String getDefaultCredential() {
		return TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
	}

	protected void runCredentialsWindow() {
		if (mWaitingSpinning!=null) {
			mWaitingSpinning.setVisibility(View.VISIBLE);
		}
		// Only the exact value "must_login" opens the login screen. Any other value signs in
		// silently with the device identifier, passing true as the last parameter.
		if (getString(R.string.authentication_type).equals("must_login")) {
			startActivityForResult(new Intent(this, UserLoginUiActivity.class), CREDENTIALS_UI_REQUEST_CODE);
		} else {
			String defaultCred = getDefaultCredential();
			mSigniner.setParams(defaultCred, defaultCred, "", true);
			mSigniner.doLoginAsync();
		}
	}

	/**
	 * None hides both spinners, Waiting shows the general spinner, and FirstRunWaiting shows the
	 * asset-copying spinner.
	 */
	public enum SpinnerType {
		None, Waiting, FirstRunWaiting,
	};

	/**
	 * @return New intent has been created, and the application might be activated while to the previous intent.
	 */
	private boolean preMainMenuStuff() 
	{
		// Returns true only when it started a child activity with PRE_MAIN_MENU_REQUEST_CODE; that
		// child's return then leads to gotoMainMenu. It hides the spinners before deciding.
		boolean result = true;
		setWaitingSpinnerVisibility(SpinnerType.None);
		boolean shouldRun = shouldStartWelcomeUnit();
		// The welcome unit needs both a first run and an ASR licence; otherwise a welcome video is
		// tried instead.
		if (shouldRun && LmsConnectorImpl.isApplicationAsrLicensed()) {
			// The welcome flow is built for unit id 0, the same unit that shouldStartWelcomeUnit
			// checks for.
			Intent welcomeIntent = UnitFlowStrategyFactory.getStrategy("Welcome").constructNodes(0L, getApplicationContext());
			startActivityForResult(welcomeIntent, PRE_MAIN_MENU_REQUEST_CODE);
		} else {
			String video = getWelcomeVideo();
			if (!TextUtils.isEmpty(video)) {
				Intent videoIntent = new Intent(getApplicationContext(), PopupVideoUiActivity.class);
				videoIntent.putExtra("path_to_video_file", video);
				startActivityForResult(videoIntent, PRE_MAIN_MENU_REQUEST_CODE);
			} else {
				result = false;
			}
		}
		
		return result;
	}

	protected String getWelcomeVideo() {
		String videoPath = null;
		long currentTime =System.currentTimeMillis(); 
		// Example: after a video at time t, a call at t + 5 min returns null and one at t + 10 min
		// searches again. The timestamp is updated before the folder is searched, so even a search
		// that finds nothing starts a new 10-minute wait.
		if (currentTime - msLastTimeHelloVideoPlayed >=  MINIMUM_TIME_BETWEEN_HELLO_VIDEOS) {
			msLastTimeHelloVideoPlayed = currentTime;
			String welcodeVideosFolder = TrainerApplication.getConfig().getStoragePath() + "welcome/";
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Accepts names that start with "welcome_video_" and contain ".mp4" anywhere,
					// not only as the extension.
					return filename.contains(".mp4") && filename.startsWith("welcome_video_");
				}
			};

			String[] welcomeVideos = new File(welcodeVideosFolder).list(filter);
			// File.list returns null when the folder is missing or is not a directory, so that
			// case and an empty folder both give no video.
			if (welcomeVideos != null && welcomeVideos.length != 0) {
				// nextInt picks an index from 0 up to length - 1, so each found video can be
				// chosen.
				int videoIndex = TrainerApplication.getApplicationRandomizer().nextInt(welcomeVideos.length);
				SpLog.d(TAG, "Will use video " + videoIndex + " out of " + welcomeVideos.length);
				videoPath = welcodeVideosFolder + welcomeVideos[videoIndex];
			} else {
				SpLog.d(TAG, "No welcome videos were found on system.");
			}
		}
		
		return videoPath;
	}
	
	protected boolean shouldStartWelcomeUnit() {
		boolean shouldStart = true;

		SharedPreferences sp = getApplicationContext().getSharedPreferences(SHARED_PREF_TUTORIALS, Context.MODE_PRIVATE);
		// Once this flag is stored as true, the method returns false, so the welcome unit is
		// offered only until then. The flag is set before the unit runs.
		boolean initialSetupRan = sp.getBoolean("tutorial_initial_setup_ran", false);
		if (!initialSetupRan) {
			if (UnitsProvider.getInstance().getUnitMetadata(0L) != null) {
				final SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("tutorial_initial_setup_ran", true);
				// commit writes synchronously, so the flag is saved before the cloud backup is
				// requested.
				editor.commit();
				
				CloudBackupRequester.requestPrefsBackupToTheCloud();
			} else {
				SpLog.w(TAG, "No initial welcome unit found!");
				// When unit 0 is missing, the flag stays unset and the check repeats on the next
				// launch.
				shouldStart = false; 
			}
		} else {
			shouldStart = false; 
		}
		
		return shouldStart;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SpLog.d(TAG, "Got back to Main Activity requestCode:" + requestCode + " resultCode:" + resultCode);
		// The result code is checked first: RESULT_OK from any child finishes the app and releases
		// the recognizer channel, whatever the request code.
		switch (resultCode)
		{
			case RESULT_OK:
				SpLog.d(TAG, "Got back to Main Activity (child failed). Application is done.");
				finish();
				RecognizerChannelProvider.releaseChannel();
				break;
			default:
				// Cancelling the login screen still moves on to the welcome content or the main
				// menu.
				if ((requestCode == CREDENTIALS_UI_REQUEST_CODE) && (resultCode == RESULT_CANCELED)) {
					if (!preMainMenuStuff()) {
						gotoMainMenu();
					}
					
				} else if (requestCode == PRE_MAIN_MENU_REQUEST_CODE) {
					// After the welcome unit or video, any non-OK result opens the main menu.
					gotoMainMenu();
				} else if ((requestCode == SETTINGS_UI_REQUEST_CODE) || (resultCode == CHILD_REQUESTED_RE_SIGNING)) {
					SpLog.d(TAG, "Got back to Main Activity with re-sign-in request");
					signIn();
				} else {
					SpLog.d(TAG, "Got back to Main Activity (?). Application was restarted. Should be followed by onNewIntent.");
				}
				break;
		}
	}

	protected void gotoMainMenu() {
		// Started for a result so that its return comes back here; a RESULT_OK result then closes
		// the app.
		startActivityForResult(new Intent(getApplicationContext(), MainMenuUiActivity.class), MAIN_MENU_REQUEST_CODE);
	}

	public void setWaitingSpinnerVisibility(SpinnerType spinnerType) {
		// At most one spinner is visible at a time. INVISIBLE keeps the hidden spinner's layout
		// space.
		boolean showWaitingSpinner = false; 
		boolean showCopyingSpinner = false;

		switch (spinnerType) {
		case Waiting:
			showWaitingSpinner = true;
			break;
		case FirstRunWaiting:
			showCopyingSpinner = true;
			break;
		default:
			break;
		}
		
		if (mWaitingSpinning!=null) {
			mWaitingSpinning.setVisibility(showWaitingSpinner ? View.VISIBLE : View.INVISIBLE);
		}
		if (mCopyingSpinning!=null) {
			mCopyingSpinning.setVisibility(showCopyingSpinner ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode)
		{
			// Returning true without calling super consumes Back, so it does nothing on this
			// screen.
			case KeyEvent.KEYCODE_BACK:
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
