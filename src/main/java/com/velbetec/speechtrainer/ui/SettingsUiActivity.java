/*
 * Shows a settings screen whose preference XML is picked by an intent extra, and wires its entries
 * to actions. onCreate loads the XML once, fills in the version summary and sets up the debug-log
 * entry. onResume runs on every return to the screen: it rewrites "." package intents, picks the
 * activity the credentials entry opens, refreshes the license summaries and attaches the license
 * click handlers. Two background paths, an AsyncTask in requestLicense and a plain Thread in
 * performLicenseUpdateInThread, call the LMS through TrainerApplication's LmsConnector. Both then
 * go back to the UI thread to dismiss a spinner, refresh the summaries and show a popup if needed.
 */
package com.velbetec.speechtrainer.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.credentials.EditCredentialsUiActivity;
import com.velbetec.speechtrainer.ui.credentials.ShowCredentialsUiActivity;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A PreferenceActivity, so the screen is inflated from a preference XML resource rather than a
 * layout of views; the XML must define the keys looked up here.
 */
public class SettingsUiActivity extends PreferenceActivity
{

    public static final String PREFERENCES_FILE = "chewbacca_preferences";
    /**
     * Intent extra key carrying the resource ID of the preference XML to load; the license code
     * dialog uses it to open this same activity with the debug preferences.
     */
    public static final String PREFS_ID = "PREFS_ID";
    private static final String TAG = "SP_ST settings";

    @Override
    protected void onCreate(Bundle icicle) {
       super.onCreate(icicle);
       // Without the extra, R.layout.prefs is loaded; the "debug" keyword in the code dialog
       // passes R.layout.debug_prefs instead.
       int prefs_id =  getIntent().getIntExtra(PREFS_ID, R.layout.prefs);
       addPreferencesFromResource(prefs_id);

       // findPreference returns null when the loaded XML lacks the key, so every lookup is
       // null-checked; the normal and debug XMLs need not hold the same entries.
       Preference version = findPreference("software_version_pref_key");
       if(version!=null)
       {
          // Show the currently installed version
          version.setSummary(TrainerApplication.getApplicationDetails().getApplicationVersionName());
       }

       Preference debug_p = findPreference("prefs_send_debug");
       if (debug_p!=null) {
          debug_p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
             @Override
             public boolean onPreferenceClick(Preference preference) {
                // If the package lookup fails, appName keeps only the app name; otherwise it gains
                // the version, e.g. versionName 2.1 and versionCode 21 give "<name> v2.1 release
                // 21".
                String  appName = SettingsUiActivity.this.getText(R.string.app_name).toString();
                try {
                   PackageInfo info = SettingsUiActivity.this.getPackageManager()
                         .getPackageInfo(SettingsUiActivity.this.getPackageName(), 0);
                   appName = appName + " v" + info.versionName + " release " + info.versionCode;
                }
                catch (PackageManager.NameNotFoundException e) {
                   e.printStackTrace();
                }
                // The text is handed to SendBugReportUiActivity as the report body, together with
                // a short label and the log file Uri as a string; the receiver must read the same
                // three extra keys.
                String logText = "Hi. I have a debug log for you.\n"
                      + "Here are some details:\n"
                      + "****** GMT Time: " + (new Date()).toGMTString() + "\n"
                      + "****** Application name: " + appName + "\n"
                      + "****** User agent: " +
                      TrainerApplication.getApplicationDetails().getClientUserAgent() + "\n"
                      + "******************************";
                Uri logFile = ChewbaccaUncaughtExceptionHandler.getLogcatFile();
                Intent emailIntent = new Intent();
                Intent feedbackIntent =
                      new Intent(SettingsUiActivity.this, SendBugReportUiActivity.class);
                feedbackIntent.putExtra("CRASH_REPORT_BODY", logText);
                feedbackIntent.putExtra("SP_REPORT_TEXT", "Debug log");
                feedbackIntent.putExtra("CRASH_REPORT_TEXT_FILE_Uri_as_String",
                      logFile.toString());
                startActivity(feedbackIntent);
                // Returning true marks the click as handled, so the preference's own intent, if
                // any, is not also started.
                return true;
             }
          });
       }
    }

    /*
        The setting screens use an intent with a package identified as a dot.
        This dot is replaced by the current package name.
     */
    private void fixIntentsPackageNames(PreferenceGroup root) {
       // Walks the preference tree depth-first, changing the intents in place.
       int preferencesCount = root.getPreferenceCount();
       for (int i = 0; i < preferencesCount; ++i) {
          Preference p = root.getPreference(i);
          SpLog.d(TAG, "Found preference: " + p);
          Intent intent = p.getIntent();
          if (intent != null) {
             SpLog.d(TAG, "Found intent: " + intent);
             // Only components whose package is exactly "." are rewritten, and the class name is
             // kept: (".", "a.B") becomes (getPackageName(), "a.B"). A second pass on resume finds
             // nothing to change, because rewritten packages no longer equal ".".
             if (".".equals(intent.getComponent().getPackageName())) {
                SpLog.d(TAG, "Replacing settings screen intent " + intent.getComponent()
                      + " to package " + getPackageName());
                intent.setComponent(new ComponentName(getPackageName(), intent.getComponent().getClassName()));
             }
          }
          // A group can carry its own intent, so its check above runs before its children are
          // visited.
          if (p instanceof PreferenceGroup) {
             //recursive call is used in case we have preferences with sub-preferences inside it, for example category preference
             fixIntentsPackageNames((PreferenceGroup) p);
          }
       }
    }

    @Override
    protected void onResume() {
       super.onResume();
       SpAnalytics.trackPageView(getAnalyticsPageName());

       PreferenceGroup root = null;

       // Fixing intents here rather than in onCreate means it is redone every time the screen
       // comes back to the front.
       root = getPreferenceScreen();

       fixIntentsPackageNames(root);

        // The credentials entry's own intent is retargeted with setClass, which decides what a tap
        // on it opens. The summary is recomputed on each resume, so it shows edits made in the
        // credentials screens.
        Preference credentialsPref = findPreference("credentials_editor");
        if (credentialsPref != null) {
            setUserSummary(credentialsPref);
            
            Intent i = credentialsPref.getIntent();
            String auth_type = getString(R.string.authentication_type);
            // If no billing provider is registered under the configured ID, billUserID stays null,
            // so a login auth type sends the user to the editor.
            BillingServiceProvider billingProvider =
                  BillingServiceProvider.get(
                        getResources().getString(R.string.billing_service_id));
            String billUserID =
                  billingProvider == null ? null : billingProvider.getUserId();



            // Only "must_login" and "sp_login" depend on the billing user ID: null opens
            // EditCredentialsUiActivity, non-null opens ShowCredentialsUiActivity. Any other auth
            // type always opens ShowCredentialsUiActivity.
            if (
                  auth_type.equals("must_login") ||
                  auth_type.equals("sp_login")) {
               if (billUserID == null) {
                  i.setClass(getApplicationContext(), EditCredentialsUiActivity.class); // No user ID, so go to edit
               } else {
                  i.setClass(getApplicationContext(), ShowCredentialsUiActivity.class); // If user exist, show it
               }
            } else {
               i.setClass(getApplicationContext(), ShowCredentialsUiActivity.class); // Other auth_types always show.
            }
            SpLog.d(TAG, "Setting credentials activity to: " + i.getComponent().getClassName());
        }

        // Show current license data
        refreshLicenseInformation();
        
        // Listeners are set again on each resume; setting one replaces the previous listener, so
        // they do not pile up.
        Preference refreshLicense = findPreference("refresh_license");
        if (refreshLicense != null) {
            refreshLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    requestLicense();
                    return true;
                }
            });
        }

        Preference licenseBuy = findPreference("license_buy");
        if (licenseBuy != null) {
           licenseBuy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              @Override
              public boolean onPreferenceClick(Preference preference) {
                 // Starts an activity which would allow the user to buy a product.
                 UiTools.showProductActivity(SettingsUiActivity.this);
                 return true;
              }
           });
        }

        Preference licenseCode = findPreference("license_enter_code");
        if (licenseCode != null) {
           licenseCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
              @Override
              public boolean onPreferenceClick(Preference preference) {
                 // Displays a dialog asking to enter the license code
                 onUserClickedEnterLicenseCode();
                 return true;
              }
           });
        }
    }

    /**
     * With default credentials the entry shows the "new user" title and a fixed summary; otherwise
     * it shows the stored username as the summary.
     */
    private void setUserSummary(Preference credentialsPref) {
        // Show current user data
       final UserDataManager userData = (TrainerApplication.getLmsConnector()).getUserData();
       if( userData.isDefaultCredentials()) {
          credentialsPref.setTitle(R.string.pref_user_credentials_new);
          credentialsPref.setSummary(R.string.pref_user_credentials_summary);
       }
       else
       {
          credentialsPref.setTitle(R.string.pref_user_credentials);
          credentialsPref.setSummary(userData.getUsername());
       }
    }

    /** Update the license information seen in the settings screen. */
    private void refreshLicenseInformation() {
        // Called from onResume and after each license request succeeds, so the two summaries
        // follow the latest stored license data.
        final UserDataManager userData = TrainerApplication.getUserData();
        
        Preference licenseExpirationPreference = findPreference("license_expiration");
        if (licenseExpirationPreference != null) {
            // An expired license shows the fixed "expired" text even though an expiration time is
            // stored; only a valid license shows its formatted date.
            if (userData.isLicenseExpired()) {
                licenseExpirationPreference.setSummary(R.string.license_expired);
            } else {
                licenseExpirationPreference.setSummary(
                        Licensing.getVelbeTecDateString(
                        		this,
                        		userData.getLicenseExpirationUtcTime()));
            }
        }

        Preference licenseTypePreference = findPreference("license_type");
        if (licenseTypePreference != null) {
           // The type summary is binary: trial or purchased, with no third state.
           boolean isTrial = userData.isTrialLicense();
           licenseTypePreference.setSummary(isTrial ? R.string.trial : R.string.purchased);
        }
    }

    /** Requests a new license from the LMS. */
    private void requestLicense() {
       // doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the
       // UI thread. Exceptions are caught and returned as the result so that the UI thread can
       // report them.
       new AsyncTask<Void, Void, Exception>() {

          // Created in onPreExecute before the background work starts and dismissed in
          // onPostExecute, so the spinner covers the whole request.
          ProgressDialog mWaitDialog;

          @Override
          protected void onPreExecute() {
             mWaitDialog = PopupsCreator.createSpinnerDialog(SettingsUiActivity.this, "",
                   SettingsUiActivity.this.getText(R.string.updating_license_information));
             mWaitDialog.show();
          }

          @Override
          protected Exception doInBackground( Void...params) {
             Exception failure = null;
             try {
                LmsConnector lmsConnector = TrainerApplication.getLmsConnector();
                // Stored license data is cleared before requesting, so a failed request leaves no
                // license data behind.
                UserDataManager userData = lmsConnector.getUserData();
                // Make sure we really have no license data
                userData.clearLicenseData();
                // Force a request to the lms
                lmsConnector.requestLicense();
             }
             catch (Exception e) {
                failure = e;
             }
             return failure;
          }

          @Override
          protected void onPostExecute( Exception failure ) {
             mWaitDialog.dismiss();
             // On success the summaries are reloaded from the new data; on failure the popup text
             // is the exception's message.
             if( failure == null ) {
                refreshLicenseInformation();
             } else {
                CharSequence errorTitle = SettingsUiActivity.this
                      .getText(R.string.error_oops_title);
                CharSequence errorMessage = failure.getMessage();
                PopupsCreator.showPopup(SettingsUiActivity.this, errorTitle, errorMessage, -1);
             }
          }
       }.execute();
    }

    /** Prompts for a new license code (after user clicks the "enter code" preference) */
    private void onUserClickedEnterLicenseCode() {
       LayoutInflater factory = getLayoutInflater();
       // Inflated with no parent because AlertDialog.setView attaches the view itself.
       ViewGroup customDialogView = (ViewGroup) factory.inflate(R.layout.custom_dialog_license_update, null);
       // Input field for the license code
       final EditText input = (EditText) customDialogView.findViewById(R.id.input);

       AlertDialog alertDialog = new AlertDialog
             .Builder(SettingsUiActivity.this)
             .setIcon(R.drawable.icon_launcher)
             .setTitle(R.string.license_enter_code_button_text)
             .setView(customDialogView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   // The typed text is compared ignoring case: "debug" (e.g. "DeBuG") reopens this
                   // activity with the debug preferences, and the second keyword shows a toast,
                   // logs and opens a URL from resources. Any other text, including empty, is sent
                   // as a license key.
                   String customLicensingServerName = input.getText().toString();
                   if (customLicensingServerName.equalsIgnoreCase("debug")) {
                      Intent prefsIntent = new Intent(SettingsUiActivity.this, SettingsUiActivity.class);
                      prefsIntent.putExtra(SettingsUiActivity.PREFS_ID, R.layout.debug_prefs);
                      SettingsUiActivity.this.startActivity(prefsIntent);
                   } else if (customLicensingServerName.equalsIgnoreCase("chewbacca")) {
                      Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.easter_toast_message, getString(R.string.app_name)),
                            Toast.LENGTH_LONG);
                      toast.show();
                      SpLog.i(TAG, getString(R.string.easter_log_message, getString(R.string.easter_url)));
                      Intent easterEgg =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.easter_url)));
                      SettingsUiActivity.this.startActivity(easterEgg);
                   } else {
                      // Try to update the license with whatever string user wrote
                      performLicenseUpdateInThread(customLicensingServerName);
                   }
                   // The dialog is dismissed after every branch, including the ones that start
                   // another activity.
                   dialog.dismiss();
                }
             })
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   dialog.dismiss();
                }
             }).create();

       alertDialog.show();

    }

   /**
    * Sends the entered license key to the LMS on a new thread, then asks for a fresh license and
    * reports the result in a popup. Empty text skips the key upload and only re-requests the
    * license.
    */
   protected void performLicenseUpdateInThread(final CharSequence customLicensingServerName) {
      // Open a 'please wait' dialog
      final ProgressDialog waitDialog = 
            PopupsCreator.createSpinnerDialog(SettingsUiActivity.this, "", getText(R.string.updating_license_information));
      // Shown on the calling UI thread before the thread starts; the finally block below dismisses
      // it through runOnUiThread.
      waitDialog.show();
      new Thread() {
            @Override
            public void run() {
               boolean refreshRequired = false;
               CharSequence errorMessage = null;
               CharSequence successMessage = null;
               // Run the update in a background thread
               try {
                  super.run();
                  LmsConnector lmsConnector = TrainerApplication.getLmsConnector();
                  UserDataManager userData = lmsConnector.getUserData();
                  // Empty or null text skips updateLicense, so the update becomes a plain license
                  // refresh.
                  if( !TextUtils.isEmpty( customLicensingServerName )) {
                     // Send the license key the user entered
                     Licensing.updateLicense( userData.getCurrentLmsSessionId(), customLicensingServerName.toString(), "Vendor" );
                  }
                  // Set only once the key upload has succeeded or been skipped; if updateLicense
                  // throws, the summaries are left as they were.
                  refreshRequired = true;
                  // The user data object from the connector must be a VelbeTecSQLiteConnection;
                  // only that type offers the clear methods used here.
                  VelbeTecSQLiteConnection velbeTecSQLiteConnection = (VelbeTecSQLiteConnection) userData;
                  // Cached license and LMS session data are cleared before requestLicense is
                  // called.
                  velbeTecSQLiteConnection.clearLicenseData();
                  velbeTecSQLiteConnection.clearLmsSessionData();
                  Licensing.LicenseDataResponse lic = lmsConnector.requestLicense();
                  // A null response sets neither message, so the finally block refreshes the
                  // summaries but shows no popup.
                  if( lic != null && lic.ResultCode != 0 ) {
                     // The LMS still answers with no valid licence (3: expired)
                     errorMessage = getString( R.string.error_lms_error_code, lic.ResultCode );
                  } else if( lic != null ) {
                     // Build expiration date string
                     String expirationDate = Licensing.getVelbeTecDateString(getApplicationContext(), lic.ExpirationUtcTime);
                     successMessage = getString( R.string.bought_new_license_body, expirationDate);
                  }
               }
               catch (IOException e) {
                  e.printStackTrace();
                  errorMessage = getText(R.string.error_unable_to_connect);
               } catch ( XmlPullParserException e ) {
                  e.printStackTrace();
                  errorMessage = getText( R.string.error_can_not_understand_server_response );
               } catch ( FailedLmsServiceCallException e ) {
                  e.printStackTrace();
                  // Error code 7 gets its own "key rejected" text; any other code is shown as a
                  // number in the generic LMS error text.
                  switch( e.getLmsErrorCode()) {
                     case 7: // Code 7 means lms did not accept the license key entered
                        errorMessage = getString( R.string.error_lms_error_license_rejected );
                        break;
                     default:
                        errorMessage = getString( R.string.error_lms_error_code, e.getLmsErrorCode());
                  }
               } catch (ParserConfigurationException e) {
                  e.printStackTrace();
                  errorMessage = getText( R.string.error_can_not_understand_server_response );
               } catch (SAXException e) {
                  e.printStackTrace();
                  errorMessage = getText( R.string.error_can_not_understand_server_response );
               } finally {
                  // The locals are copied into finals so the Runnable can read them. If
                  // errorMessage is empty, the title is the success title and the text is
                  // successMessage, which may be null and then shows no popup. finally also runs
                  // when an uncaught runtime exception leaves the try, so the spinner is still
                  // dismissed.
                  final boolean runnableRefreshRequired = refreshRequired;
                  final CharSequence runnableTitle;
                  final CharSequence runnableText;
                  if( TextUtils.isEmpty(errorMessage)) {
                     runnableTitle = getString(R.string.bought_new_license_title, getString(R.string.app_name));
                     runnableText = successMessage;
                  } else {
                     runnableTitle = getText(R.string.error_oops_title);
                     runnableText = errorMessage;
                  }
                  // Dialogs and preferences may only be changed on the UI thread, so all results
                  // are sent back with runOnUiThread.
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        waitDialog.dismiss();
                        if( runnableRefreshRequired ) {
                           refreshLicenseInformation();
                        }
                        if( !TextUtils.isEmpty( runnableText ) ) {
                           PopupsCreator.showPopup( SettingsUiActivity.this,
                                 runnableTitle, runnableText, -1 );
                        }
                     }
                  });
               }
            }
         }.start();
    }

    /**
     * Page name reported to analytics on each resume; subclasses can override it to report a
     * different name.
     */
    protected String getAnalyticsPageName() {
       return "settings";
    }
}
