package com.velbetec.speechtrainer.edusoft;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velbetec.lms.services.Licensing;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.main.MainActivity;

/**
* Each application that uses the MED technology should extend this activity
*/
public abstract class EdusoftMainActivity extends MainActivity {

    protected String EXPIRY_KEY;
    
    protected boolean LICENSE_IS_MANDATORY;

    @Override
    protected void signIn() {
        // App details are process-wide, and the EDOS activities require different app ids. So each
        // entry point re-applies this activity's id before delegating.
        setAppId();
        super.signIn();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // setAppId runs before super.onCreate so the base setup starts with this activity's app
        // id.
        setAppId();
        super.onCreate (savedInstanceState);
        // The key is built from the runtime class name, so each subclass keeps its own stored
        // expiry. It is null until super.onCreate returns.
        EXPIRY_KEY = getClass ().getName () + "/expiry";
        // Subclasses that want expiry not to close them must assign false after calling
        // super.onCreate, as EdosSPMainActivity does.
        LICENSE_IS_MANDATORY = true;
    }

    @Override
    protected String getWelcomeVideo() {
        return null;
    }

    /**
     * A method that returns the required appId (from resources)
     */
    protected String getRequiredAppId () {
        return getString (R.string.app_id);
    }

    /**
     * A method that returns the required platform from resources
     */
    protected int getRequiredPlatformId () {
        return getResources ().getInteger (R.integer.platform_id);
    }

    @Override
    protected boolean shouldStartWelcomeUnit () {
        return false;
    }

    @Override
    protected void onResume () {
        // Returning from another activity may have left another app id in place.
        setAppId();
        super.onResume();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Re-applied before the base handles the result, since the launched activity may have
        // switched the app id.
        setAppId();
        super.onActivityResult (requestCode, resultCode, data);

    }

    protected String getLastLicenseExpiration () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        // When nothing is stored yet, the fallback is the user data's license expiry, formatted as
        // a date string.
        String defExpiration = Licensing.getVelbeTecDateString (getApplicationContext(),
                TrainerApplication.getLmsConnector ().getUserData ().getLicenseExpirationUtcTime ());
        return prefs.getString (EXPIRY_KEY, defExpiration);
    }

    protected void setLastLicenseExpiration (String expTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        SharedPreferences.Editor ed = prefs.edit ();
        ed.putString (EXPIRY_KEY, expTime);
        // commit writes synchronously, so the saved value is in place before the message is
        // handled.
        ed.commit ();
    }

    /**
     * an ugly override in order to save last new/trial license expiration
     */
    @Override
    public void onLmsMessage (int titleResId, int messageResId, Object ... messageParams) {
        if ( (titleResId == R.string.new_trial_license_title) || (titleResId == R.string.new_license_title) ) {
            // For these two titles, the first parameter is read as the expiry string.
            String currentExpiration = (String) messageParams[0];
            String lastExpiration = getLastLicenseExpiration ();

            // If the expiry equals the last saved one, the message is dropped and super is never
            // called, so the same license notice is not shown twice.
            if (currentExpiration.equals (lastExpiration)) {
                return;
            }

            setLastLicenseExpiration (currentExpiration);
        }

        super.onLmsMessage (titleResId, messageResId, messageParams);
    }

    /**
     * an ugly override in order to save last new/trial license expiration
     */
    @Override
    public void onLmsMessage (int titleResId, String message) {
        if ( (titleResId == R.string.new_trial_license_title) || (titleResId == R.string.new_license_title) ) {
            String currentExpiration = message;
            String lastExpiration = getLastLicenseExpiration ();

            if (currentExpiration.equals (lastExpiration)) {
                return;
            }

            setLastLicenseExpiration (currentExpiration);
        }

        super.onLmsMessage (titleResId, message);
    }

    @Override
    public void onFinished (LmsSignIn signer) {
        // If a license is mandatory and has expired, the activity closes instead of completing a
        // successful sign-in. A failed sign-in gets its message first.
        if (LICENSE_IS_MANDATORY && signer.hasFinishedSuccessfully() && LmsConnectorImpl.isApplicationLicenseExpired()) { 
            finish();
        } else { 
            super.onFinished (signer);
        }
    }

    /**
     * A method that sets the required appId
     */
    protected abstract void setAppId ();

}
