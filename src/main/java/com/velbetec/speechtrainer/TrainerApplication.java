/*
 * Builds the process-wide singletons when the Android application starts and hands them out
 * through static getters. onCreate creates them in a fixed order, because later steps read earlier
 * ones. It then starts an AppInitializer with this object as its callback and prepares a restart
 * action. Subclasses supply branding through createBrandingSingleton and can replace the
 * connector, database, configuration, details and main activity through the protected factory
 * methods. onTerminate stops initialization and releases the recognizer channel, the downloader
 * and the audio input.
 */
package com.velbetec.speechtrainer;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.AndroidSpLogger;
import com.velbetec.common.SpLog;
import com.velbetec.fileserver.LuffabackHttpFileServer;
import com.velbetec.lms.services.EntryPoint;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.backup.CloudBackupRequester;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.downloader.Downloader;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.main.MainActivity;
import com.velbetec.speechtrainer.naa.NetworkAdaptiveAlgorithm;
import com.velbetec.speechtrainer.naa.NetworkAdaptiveAlgorithmImpl;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.unit.UnitsDataStorage;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.speechtrainer.userdata.ranking.RankingData;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

import java.io.IOException;
import java.util.Random;
import java.util.TimeZone;

/**
 * Holds the application-wide singletons during the current program run.
 */
public abstract class TrainerApplication extends Application implements AppInitializer.ApplicationMembersSetter {

	private static final String TAG = "SP_ST APP";

    //App Singletons
    private static final Random msRandom = new Random();
	private static AppInitializer mInitializor;
	private static ConfigurationImpl mConfig;
	private static Downloader mDownloader;
	private static AudioInputWorker mAudioInput;
    private static LmsConnector msLmsConenctor;
    private static VelbeTecSQLiteConnection msSqlite;
    private static Branding msBranding;
    private static NetworkAdaptiveAlgorithm msNetworkAdaptiveAlgorithm;
    private static LuffabackHttpFileServer mFileServer;

    private static Runnable msAppRestart;

    protected static TrainerApplicationDetails mAppDetails;

    /**
     * Default time zone offset in milliseconds, read once when the class loads. For a zone two
     * hours ahead of UTC it is 7,200,000.
     */
    private static final long msUtcAndLocalTimeDiff = TimeZone.getDefault().getOffset(System.currentTimeMillis());

	@Override
	public void onCreate() {
        // Initialize logger
        SpLog.setImplementation(new AndroidSpLogger());
        // The logger implementation is set before the base class call, so every later step can
        // log.
        super.onCreate();
        SpLog.i(TAG, "***** Starting " + this.getString(R.string.app_name) +
				" (app_id: " + this.getString(R.string.app_id) +
				"). " + this.getString(R.string.copyright));

        // Initialize cloud backup API
        CloudBackupRequester.createRequesterInstance(getPackageName());

        //Fill application details (needed for LMS)
        mAppDetails = createApplicationDetails();

        //Take the brand related naming, constants etc.
        msBranding = createBrandingSingleton();

        // Create network adaptive algorithm object
        msNetworkAdaptiveAlgorithm = new NetworkAdaptiveAlgorithmImpl(getApplicationContext());

        // Reads mAppDetails, so this must come after createApplicationDetails above.
        EntryPoint.setApplicationDetails(getApplicationDetails());
        // Add application catcher to all unhandled exceptions
        Thread.UncaughtExceptionHandler defaultHandler = null;
        Thread.setDefaultUncaughtExceptionHandler(new ChewbaccaUncaughtExceptionHandler(getBaseContext(),
                null, defaultHandler));

        // Created before EntryPoint.setConfiguration and the analytics setting at the end, because
        // both read it.
        mConfig = createConfigurationSinglton();

        EntryPoint.setConfiguration(mConfig);

        BillingServiceProvider.initialize(getApplicationContext());

		//Create the needed Units before initialization
        msBranding.registerUnitBuilders();

		//This is a singleton in app scope
		//Create the file server
		try {
            // If the constructor throws IOException, the stack trace is printed, start-up
            // continues and getFileServer returns null.
            mFileServer = new LuffabackHttpFileServer();
        } catch (IOException e) {
            e.printStackTrace();
        }

        RecognizerChannelProvider.setAppContext(getApplicationContext());

		mDownloader = new Downloader(getApplicationContext());

		//Create Singleton of application in the current session
		msSqlite = createSqliteSingleton();

        //Create must have singletons
        msLmsConenctor = createLmsConnectorSingleton();

        // The units provider and AppInitializer are created only after the database and LMS
        // connector exist, and the initializer is started after them.
        UnitsProvider.createInstance(msSqlite);
		mInitializor = new AppInitializer(this);
		//And after that start initialization
		mInitializor.start();

        //Need to call restart later on
        msAppRestart = new Runnable() {

            @Override
            public void run() {
                // A Handler on the main looper runs the activity start on the UI thread, whatever
                // thread calls restart.
                Handler restartHandler = new Handler(getMainLooper());
                restartHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(TrainerApplication.this, getMainActivityClass());
                        // NEW_TASK is required because the start comes from the application
                        // context rather than an activity. CLEAR_TOP removes activities above an
                        // existing instance of the main activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        };

        SpAnalytics.setAppKey(getResources().getString(R.string.analytics_tracking_id));
        // Usage statistics are sent only when the configuration allows it.
        SpAnalytics.setAnalyticsEnabled(mConfig.shouldSendUsageStatistics());
	}

    /**
     * Subclass hook that picks the activity opened by restart.
     */
    protected Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    protected LmsConnector createLmsConnectorSingleton() {
        return new LmsConnectorImpl();
    }

    protected VelbeTecSQLiteConnection createSqliteSingleton() {
        return new VelbeTecSQLiteConnection(getApplicationContext());
    }

    protected ConfigurationImpl createConfigurationSinglton() {
        return new ConfigurationImpl(getApplicationContext());
    }

    protected TrainerApplicationDetails createApplicationDetails() {
        return new TrainerApplicationDetails(getApplicationContext());
    }

    public static TrainerApplicationDetails getApplicationDetails() {
        return mAppDetails;
    }

    @Override
	public void onTerminate() {
		super.onTerminate();

		SpLog.i(TAG, "***** Terminated");

        mInitializor.stopInit();
        
		RecognizerChannelProvider.releaseChannel();
        if (mDownloader != null) {
            SpLog.i(TAG, "Closing downloader threads.");
            mDownloader.close();
        }
        // Cleared so that getDownloader returns null after termination.
        mDownloader = null;
		stopAudioInput();
    }
	
	public static Configuration getConfig() {
		return mConfig;
	}
	
	public static Downloader getDownloader() { return mDownloader; }
	
	public static void startAudioInput() {
		// The previous worker is stopped before a new one starts, so only one worker started here
		// runs at a time.
		stopAudioInput();
		SpLog.i(TAG, "Starting audio input....");
		
		mAudioInput = new AudioInputWorker();

		mAudioInput.start();
	}
	
	public static AudioInputWorker getAudioInput() { return mAudioInput; }
	
	public static void stopAudioInput() {
		SpLog.i(TAG, "Stopping audio input....");
		
		// Null when audio input was never started or is already stopped; then only the log line
		// runs.
		if (mAudioInput != null) {
			mAudioInput.stop();
		}
		
		mAudioInput = null;
	}

    public static ScoresStorageManager getSessionsScoresStorage()
    {
        // One database connection serves as scores storage, units storage, user data and ranking
        // data, so all four getters return the same object.
        return msSqlite;
    }

    public static ApplicationInitializer getIniter()
    {
        return  mInitializor;
    }

    public static UnitsDataStorage getUnitsDataStorage() {
        return msSqlite;
    }

    public static LmsConnector getLmsConnector() {
        return msLmsConenctor;
    }

    public static void restart() {
        // msAppRestart is assigned in onCreate; calling this before then throws
        // NullPointerException.
        msAppRestart.run();
    }

    public static UserDataManager getUserData() {
        return msSqlite;
    }

    public static RankingData getRankingData() {
        return msSqlite;
    }

    public static Random getApplicationRandomizer() {
        return msRandom;
    }

    public static Branding getBranding() {
        return msBranding;
    }

    public static NetworkAdaptiveAlgorithm getNaa() {
        return msNetworkAdaptiveAlgorithm;
    }

    public static long getCurrentUtcTimeInMillis() {
        // Subtracts the fixed offset from the current time. With an offset of 7,200,000 and a
        // clock of 1,000,000,000,000, it returns 999,992,800,000.
        return System.currentTimeMillis() - msUtcAndLocalTimeDiff;
    }

    public static LuffabackHttpFileServer getFileServer() {
        return mFileServer;
    }

    @Override
    public void onInitializationFatalFailure() {
    	//Do nothing for now
    }

    protected abstract Branding createBrandingSingleton();
}
