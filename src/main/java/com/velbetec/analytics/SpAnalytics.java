/*
 * Records usage analytics through the Google Analytics tracker. Every tracker call is posted as a
 * task to one background looper thread, so the calls run in posting order and off the caller's
 * thread. The static initializer starts that thread and gets the shared tracker, and setAppKey
 * then turns tracking on or off. Each reporting method checks the enabled flag on the caller's
 * thread and posts nothing when it is off. Enum constants are reported by name as event actions or
 * custom variable values, so renaming a constant changes the recorded string.
 */
package com.velbetec.analytics;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class SpAnalytics
{
    /**
     * Thread that runs its own message loop and exposes a Handler bound to it; the constructor
     * does not return until that handler exists.
     */
    static class LooperThread extends Thread
    {
        public Handler handler = null;

        public LooperThread(String name)
        {
            super(name);
            // The constructor holds the monitor from before start() until wait() releases it, so
            // run() cannot reach its notify() before the wait begins and the wakeup is not missed.
            synchronized( this )
            {
                start();
                try
                {
                wait();
                }
                catch ( InterruptedException e ) { }
            }
        }

        @Override
        public void run()
        {
            Looper.prepare();
            // Created after Looper.prepare() so the Handler is bound to this thread's looper; it
            // must be assigned before the notify below, which lets the constructor read it.
            handler = new Handler()
            {
                @Override
                public void dispatchMessage( Message msg )
                {
                    // An exception thrown by a posted task is printed and swallowed here, so it
                    // does not escape Looper.loop() and end the analytics thread.
                    try
                    {
                        super.dispatchMessage( msg );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            };
            synchronized ( this )
            {
                notify();
            }
            // Runs posted tasks from here on; nothing in this class quits the loop.
            Looper.loop();
        }
    }

    /**
     * Reported by name in custom variable slot 2 by setLicenseState.
     */
    public enum LicenseState
    {
        Trial,
        Licensed,
        Expired,
    }

    /**
     * Each constant's name becomes the action of a Speaking event in onSpeaking.
     */
    public enum SpeakingAction
    {
        Started,            // User initialize recording
        Recognized,         // Recognized the user phrase
        Scored,             // Got a score from the server
        Canceled,			// User canceled the recording before process completed
        Skipped,            // User skipped the sentence
        Tips,				// User clicked assessment result details 
        Retried,            // User selected to try the same sentence again
    }
    
    public enum ListeningAction
    {
        Started, 			// User entered the Listening activity
        Answered, 			// User answered the listening question
        Skipped, 			// User skipped to next question
        Ended, 				// Listening session completed
        Canceled, 			// User canceled the Listening session
    }
    
    /**
     * Each constant's name becomes the action of a Download event in onDownloadUnit.
     */
    public enum ProgressState
    {
        Started,            // Downloading was started 
        Ended,              // All the requested units has been downloaded
        Canceled,           // User canceled the download process before it finished 
        Failed,             // Download failed
    }

    /**
     * Each constant's name becomes the action of a Purchase event in onPurchase.
     */
    public enum PurchaseAction
    {
        Requested,          // User clicked on the 'Buy' button
        Selected,           // User clicked in the intent chooser
        Success,            // Purchase Successful
        Canceled,           // User canceled buying process
        Failed,             // Purchase failed
        FailedLMS,          // Couldn't get new license from LMS
    }
    
    public enum ShareAction
    {
        App,
        Scores,		    	
        Recording 		
    }
    
    /**
     * Each constant's name becomes the action of a Feedback event; onChewbacca sends Crash.
     */
    public enum FeedbackAction 
    {
        Feedback,
        Crash, 			    // For errors caught by Chewbacca
        Problem,
        Login,
    }
    
    /**
     * Single tracker instance, used only from tasks run on the analytics thread.
     */
    private static final GoogleAnalyticsTracker msTracker;
    /**
     * Serves both as the on/off gate, where an empty key keeps tracking off, and as the account
     * key passed to startNewSession.
     */
    private static String msAppKey;
    private static Handler msHandler;
    /**
     * Written on the caller's thread and read both by callers deciding whether to post and by
     * posted tasks; it stays false until a non-empty key is set.
     */
    private static boolean msEnabled = false;
    /**
     * Dispatch interval handed to startNewSession.
     */
    private static final int DISPATCH_INTERVAL_SEC = 30;

    /**
     * Runs once on first use of the class; the LooperThread constructor waits until its handler is
     * set, so msHandler receives the created handler rather than null.
     */
    static
    {
        LooperThread t = new LooperThread("Analytics");
        msHandler = t.handler;
        msTracker = GoogleAnalyticsTracker.getInstance();
    }

    public static void setAnalyticsEnabled( boolean enable)
    {
        // True only when asked to enable and a non-empty key is already stored; for example,
        // setAnalyticsEnabled(true) before setAppKey leaves tracking off.
        msEnabled = enable && !TextUtils.isEmpty( msAppKey );
        // The task reads msEnabled when it runs, not when it is posted, so the tracker's dry-run
        // mode is set from the latest value, as the opposite of the enabled flag.
        SpAnalytics.msHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                msTracker.setDryRun( !msEnabled );
            }
        });
    }

    public static void setAppKey( String appKey )
    {
        msAppKey = appKey;
        // Enable state follows the key: a non-empty key turns tracking on, and a null or empty key
        // turns it off.
        SpAnalytics.setAnalyticsEnabled( !TextUtils.isEmpty(msAppKey) );
    }

    public static void trackPageView(final String pageName )
    {
        // Checked on the caller's thread; when tracking is disabled the page view is dropped, not
        // queued for later. Every reporting method below follows this pattern.
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // A leading slash is added, so "Settings" is recorded as "/Settings".
                    msTracker.trackPageView( "/" + pageName );
                }
            });
        }
    }

    public static void setUserId(final String username )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Custom variable slot 1 with scope value 1; slot 2 holds the license state.
                    msTracker.setCustomVar( 1, "Username", username, 1);
                }
            });
        }
    }

    public static void setLicenseState(final LicenseState licState )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.setCustomVar( 2, "License state", licState.toString(), 1);
                }
            });
        }
    }
    
    public static void onSessionStarted( final Activity activity )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Debug mode is switched on before each new session; the session uses the
                    // stored key, the dispatch interval and the activity as its context.
                    msTracker.setDebug( true );
                    msTracker.startNewSession( msAppKey, DISPATCH_INTERVAL_SEC, activity );
                }
            });
        }
    }

    public static void onSessionEnded( final Activity activity )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.stopSession();
                }
            });
        }
    }

    public static void onStartupEvent( final boolean defaultCredentials )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The event value is 1 when default credentials are used and 0 otherwise, with
                    // no label.
                    msTracker.trackEvent( "Splash", "Signing in", null, defaultCredentials ? 1 : 0);
                }
            });
        }
    }

    public static void onSigninFailed( final int errorCode )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The error code is carried as the event value.
                    msTracker.trackEvent( "Splash", "Sign in fail", null, errorCode);
                }
            });
        }
    }

    public static void onBannerClicked()
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Banner", "clicked", null, 0);
                }
            });
        }
    }

    public static void onChewbacca( String message, Throwable exc )
    {
        // The message and throwable are not reported. Only a Feedback/Crash event with value 0 is
        // sent, and only when tracking is enabled, because it goes through onFeedback.
        SpAnalytics.onFeedback( FeedbackAction.Crash, 0);
    }

    public static void onLmsConnectionError( String LMSurl, Exception exc )
    {
    }

    public static void onAsrConnectionError( String asrServer, Exception exc )
    {
    }

    public static void onAsrRecognitionFailed( String[] sentences, String asrStatusNumber, String asrServer )
    {
    }

    public static void onSpeaking( final SpeakingAction state, final int  value )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The action text is the enum name, for example "Scored", and the value is
                    // passed through unchanged.
                    msTracker.trackEvent( "Speaking", state.toString(), null, value);
                }
            });
        }
    }

    public static void onListening( final ListeningAction state, final int value )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Listening", state.toString(), null, value);
                }
            });
        }
    }

    public static void onDownloadUnit( final ProgressState state, final int value )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Download", state.toString(), null, value);
                }
            });
        }
    }

    public static void onUnitDownloadError( long unitId, Exception exc )
    {
    }

    public static void onPurchase( final PurchaseAction state, final int value )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Purchase", state.toString(), null, value);
                }
            });
        }
    }

    public static void onShare( final ShareAction action, final int quantity )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Share", action.toString(), null, quantity);
                }
            });
        }
    }

    public static void onFeedback( final FeedbackAction action, final int quantity )
    {
        if ( msEnabled)
        {
            SpAnalytics.msHandler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    msTracker.trackEvent( "Feedback", action.toString(), null, quantity);
                }
            });
        }
    }
}
