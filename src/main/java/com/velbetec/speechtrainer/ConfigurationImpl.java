/*
 * Supplies the app configuration from two sources. Some values are fixed at construction: audio
 * channel modes, input source, a hardware sampling rate found by probing, and an external storage
 * path. The rest are read from the default SharedPreferences. The constructor resolves preference
 * keys and defaults from resources, probes audio, builds the storage path, registers itself as a
 * preference listener and does a first read. Every later preference change re-reads all values
 * with events on, which can recreate SIP connections or clear LMS data and restart the app, and
 * then requests a cloud backup.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.backup.CloudBackupRequester;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;

/**
 * An implementation of the {@link Configuration} interface which provides a user configurable configuration. 
 * Configurable options (such as sip server address) are provided by the user as settings using the {@link android.preference.PreferenceActivity}.
 * 
 */
public class ConfigurationImpl implements Configuration, SharedPreferences.OnSharedPreferenceChangeListener{
	private final static		String	TAG					= "SP_ST Configuration";
	/**
	 * These must stay non-null, because readConfiguraion calls equalsIgnoreCase on the old value
	 * when comparing.
	 */
	private 			String	mSipIp				= "";
	private 			String	mLmsIp				= "";
	public final static	int SDK_INT;
	static {
		// SDK_INT is read by reflection. It stays 3 if the field is missing or cannot be read.
		int sdkInt = 3;
		try {
		    sdkInt = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception e) {
		    // ignore
		}
		SDK_INT = sdkInt;
	}

	private boolean	mSoundFxEnabled		= true;
	private boolean	mDebug				= true;
	private boolean	mInFakeMode				= false;
	private boolean	mVerbose			= false;
	private boolean	mShouldKeepMrcpRecording	= true;
	private boolean	mShouldSendUsageStatistics	= true;
	private boolean	mUsePaypalSandbox;
	/**
	 * Kept as the raw preference string. getNotificationDaysInterval parses it on every call.
	 */
	private String	mNotificationDaysInterval;
    private final					Context	    mContext;
    /**
     * All keys and defaults are resolved from string and bool resources once, in the constructor.
     */
    private final					String	    SIP_IP_KEY;
    private final					String	    SIP_IP_DEFAULT;
    private final					String	    LMS_IP_KEY;
    private final					String	    LMS_IP_DEFAULT;
    private final					String	    SOUND_FX_KEY;
    private final					boolean	SOUND_FX_DEFAULT;
    private final					String	    DEBUG_LEVEL_KEY;
    private final					boolean	DEBUG_LEVEL_DEFAULT;
    private final					String	    VERBOSE_LEVEL_KEY;
    private final					boolean	VERBOSE_LEVEL_DEFAULT;
    private final					String	    IS_FAKE_KEY;
    private final					boolean	IS_FAKE_DEFAULT;
    private final					String	    KEEP_RECORDING_KEY;
    private final					boolean	KEEP_RECORDING_DEFAULT;
    private final					String	    SHOULD_SEND_USAGE_STATISTICS_KEY;
    private final					boolean	SHOULD_SEND_USAGE_STATISTICS_DEFAULT;
    private final					String	    NOTIFY_PRACTICE_DAYS_INTERVAL_KEY;
    private final					String	    NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT;
    private final					int				mAudioInputChannelMode;
	private final					int				mAudioOutputChannelMode;
	private final					int				mAudioInputSource;
	private final					int				mHardwareSamplingRate;
	private final					String	    mSdcardStoragePath;

	@SuppressWarnings("static-access")	//AudioFormat#CHANNEL_*
	ConfigurationImpl(Context context) {
		mContext					= context;
		SIP_IP_KEY					= mContext.getResources().getString(R.string.settings_sip_server_address_key    );
		SIP_IP_DEFAULT				= mContext.getResources().getString(R.string.settings_default_sip_server_address);
		LMS_IP_KEY					= mContext.getResources().getString(R.string.settings_lms_server_address_key     );
		LMS_IP_DEFAULT				= mContext.getResources().getString(R.string.settings_default_lms_server_address );
		SOUND_FX_KEY				= mContext.getResources().getString(R.string.settings_sound_fx_enabled_key    	 );
		SOUND_FX_DEFAULT			= mContext.getResources().getBoolean(R.bool.settings_default_sound_fx_enabled);
		DEBUG_LEVEL_KEY				= mContext.getResources().getString(R.string.settings_debug_log_key  );
		DEBUG_LEVEL_DEFAULT			= mContext.getResources().getBoolean(R.bool.settings_default_debug_level_enabled);
		VERBOSE_LEVEL_KEY			= mContext.getResources().getString(R.string.settings_verbose_log_key  );
		VERBOSE_LEVEL_DEFAULT		= mContext.getResources().getBoolean(R.bool.settings_default_verbose_level_enabled);
		IS_FAKE_KEY					= mContext.getResources().getString(R.string.settings_fake_mode_key  );
		IS_FAKE_DEFAULT				= mContext.getResources().getBoolean(R.bool.settings_default_fake_mode);
		KEEP_RECORDING_KEY			= mContext.getResources().getString(R.string.settings_keep_mrcp_recordings_key  );
		KEEP_RECORDING_DEFAULT		= mContext.getResources().getBoolean(R.bool.settings_default_keep_mrcp_recordings);
		SHOULD_SEND_USAGE_STATISTICS_KEY			= mContext.getResources().getString(R.string.settings_anonymous_statistics_key);
		SHOULD_SEND_USAGE_STATISTICS_DEFAULT		= mContext.getResources().getBoolean(R.bool.settings_default_anonymous_statistics_value);
		NOTIFY_PRACTICE_DAYS_INTERVAL_KEY			= mContext.getResources().getString(R.string.settings_practice_days_interval_key);
		NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT 		= mContext.getResources().getString(R.string.settings_default_practice_days_interval_value);



		// ECLAIR and later get the CHANNEL_IN/CHANNEL_OUT constants. Earlier levels get
		// CHANNEL_CONFIGURATION_MONO for both.
		if (SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
			mAudioInputChannelMode		= AudioFormat.CHANNEL_IN_MONO;
			mAudioOutputChannelMode		= AudioFormat.CHANNEL_OUT_MONO;
		} else {
			mAudioInputChannelMode		= AudioFormat.CHANNEL_CONFIGURATION_MONO;
			mAudioOutputChannelMode		= AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}

		if (SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) { //Use the voice recognition input source if available
			mAudioInputSource			= MediaRecorder.AudioSource.VOICE_RECOGNITION;
		} else {
			mAudioInputSource			= MediaRecorder.AudioSource.MIC;
		}

		// Sampling rates to try, in order of preference.
		int[]	audioInputSamplingRates	= new int[]{16000, 22050, 11025, 8000};
		// The loop's first pass always overwrites this value, because the rate array is non-empty.
		int		testingSamplingRate		= 8000;
		int		testAudioBufferSize		= -1; // -1 means bad.

		//Test the supported sampling frequencies
		for (int testSamplingRateIndex = 0; testAudioBufferSize < 0 && testSamplingRateIndex < audioInputSamplingRates.length; testSamplingRateIndex++) {
			testingSamplingRate = audioInputSamplingRates[testSamplingRateIndex];
			SpLog.d(TAG, "Testing HW most suitable frequency. Trying: " + testingSamplingRate);
			// This call depends on mAudioInputChannelMode having been assigned above, before the
			// loop.
			testAudioBufferSize = AudioRecord.getMinBufferSize(testingSamplingRate, getAudioInputChannelMode(), getAudioEncodingFormat());
			SpLog.d(TAG, "Test result: " + testAudioBufferSize);
		}

		if (testAudioBufferSize > 0) { //If there was a valid sampling rate for the hardware/os, use it
			mHardwareSamplingRate = testingSamplingRate;
		} else {                       // problem
			// A result of zero or below for every rate leaves -1, which getAudioSamplingRate then
			// returns.
			mHardwareSamplingRate = -1;
		}

		if (mHardwareSamplingRate < 0) {
			SpLog.e(TAG, "Failed to find a valid sampling rate to record from hardware! Can not use microphone!!!");
		} else if (mHardwareSamplingRate != audioInputSamplingRates[0]) {
			SpLog.w(TAG, String.format("Found a non optimized audio input sampling rate! Will use %d instead of %d!", mHardwareSamplingRate, audioInputSamplingRates[0]));
    	}

		// The folder name must be non-empty and must not end in "/". A leading "/" is added if it
		// is missing. For example, "trainer" with vendor id V and platform P becomes
		// "/trainer_V_P/", which is appended to the external storage directory.
		String sdcardFolder = mContext.getResources().getString(R.string.sdcard_storage_folder_name);

		if (TextUtils.isEmpty(sdcardFolder)) {
			throw new RuntimeException("You have not specified the SDCARD storage folder in the 'branding.xml' file!");
		}

		if (sdcardFolder.endsWith("/")) {
			throw new RuntimeException("The SDCARD storage folder can not end with a slash (I need to add some stuff at the end) in the 'branding.xml' file!");
		}

		if (!sdcardFolder.startsWith("/")) {
			sdcardFolder =  "/" + sdcardFolder;
		}

		// Include vendor id and platform in the folder name
		sdcardFolder = sdcardFolder + "_" + TrainerApplication.getApplicationDetails().getVendorId() + "_" + TrainerApplication.getApplicationDetails().getPlatform() + "/";

		mSdcardStoragePath = Environment.getExternalStorageDirectory().toString() + sdcardFolder;

		// The listener is registered before the first read. That read passes false, so
		// construction never recreates connections or restarts the app. SharedPreferences keeps
		// listeners only weakly, so this object must stay referenced for change callbacks to
		// arrive.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.registerOnSharedPreferenceChangeListener(this);

		readConfiguraion(sp, false);
	}
	
	/**
	 * Reads every preference into fields and logs the old and new values. With withEvents true, a
	 * changed SIP address (compared ignoring case) recreates recognizer connections. A changed LMS
	 * address clears LMS user data and restarts the app. Every call, including the constructor's,
	 * also sets SpLog's level and analytics enablement and reschedules alarms.
	 */
	private void readConfiguraion(SharedPreferences sp, boolean withEvents) {
		String	sSipIp					= sp.getString(SIP_IP_KEY, SIP_IP_DEFAULT);
		SpLog.d(TAG, "SIP IP = " + sSipIp + ", used to be " + mSipIp);
		if (withEvents && !mSipIp.equalsIgnoreCase(sSipIp)) {
			SpLog.d(TAG, "Recreating SIP connections since IP has changed.");

			RecognizerChannelProvider.getChannel().recreateConnections();
		}

		mSipIp		= sSipIp; //Done after withEvents since withEvents uses mSipIp

		String	sLmsIp					= sp.getString(LMS_IP_KEY, LMS_IP_DEFAULT);
		SpLog.d(TAG, "LMS IP = " + sLmsIp + ", used to be " + mLmsIp);
		if (withEvents && !mLmsIp.equalsIgnoreCase(sLmsIp)) {
			SpLog.d(TAG, "Resetting LMS data since IP has changed.");

			TrainerApplication.getLmsConnector().getUserData().clearUserData();

			SpLog.d(TAG, "Restarting application...");
			TrainerApplication.restart();
		}
		mLmsIp		= sLmsIp; //Done after withEvents since withEvents uses mLmsIp
						
		boolean	bSoundFxEnabled			= sp.getBoolean(SOUND_FX_KEY, SOUND_FX_DEFAULT);
		SpLog.d(TAG, "Sound FX = " + bSoundFxEnabled + ", used to be " + mSoundFxEnabled);
		mSoundFxEnabled		= bSoundFxEnabled;								   

		boolean	bDEBUG							= sp.getBoolean(DEBUG_LEVEL_KEY, DEBUG_LEVEL_DEFAULT);
		SpLog.d(TAG, "Debug log level = " + bDEBUG + ", used to be " + mDebug);
		mDebug		= bDEBUG;								   

		boolean	bVERBOSE						= sp.getBoolean(VERBOSE_LEVEL_KEY, VERBOSE_LEVEL_DEFAULT);
		SpLog.d(TAG, "Verbose log level = " + bVERBOSE + ", used to be " + mVerbose);
		mVerbose		= bVERBOSE;
		// Verbose wins over debug: debug and verbose both true gives Verbose, debug alone gives
		// Debug, and both false gives Info.
		SpLog.LogLevel logLevel = SpLog.LogLevel.Info;
		if (mDebug) {
			logLevel = SpLog.LogLevel.Debug;
		}

		if (mVerbose) {
			logLevel = SpLog.LogLevel.Verbose;
		}

		SpLog.setLogLevel(logLevel);

		boolean	bFAKE							= sp.getBoolean(IS_FAKE_KEY, IS_FAKE_DEFAULT);
		SpLog.d(TAG, "Demo mode = " + bFAKE + ", used to be " + mInFakeMode);
		mInFakeMode		= bFAKE;

		boolean	bShouldKeepMrcpRecording		= sp.getBoolean(KEEP_RECORDING_KEY, KEEP_RECORDING_DEFAULT);
		SpLog.d(TAG, "Keep MRCP recording = " + bShouldKeepMrcpRecording + ", used to be " + mShouldKeepMrcpRecording);
		mShouldKeepMrcpRecording		= bShouldKeepMrcpRecording;

		boolean	bShouldSendUsageStatistics		= sp.getBoolean(SHOULD_SEND_USAGE_STATISTICS_KEY, SHOULD_SEND_USAGE_STATISTICS_DEFAULT);
		SpLog.d(TAG, "Should send usage statistics = " + bShouldSendUsageStatistics + ", used to be " + mShouldSendUsageStatistics);
		mShouldSendUsageStatistics		= bShouldSendUsageStatistics;
		SpAnalytics.setAnalyticsEnabled(mShouldSendUsageStatistics);

		String	sNotificationDaysInterval		= sp.getString(NOTIFY_PRACTICE_DAYS_INTERVAL_KEY, NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT);
		SpLog.d(TAG, "Practice notification interval (days) = " + sNotificationDaysInterval + ", used to be " + mNotificationDaysInterval);
		mNotificationDaysInterval	 		= sNotificationDaysInterval;

		//Update the exact alarm time according to user value
		AlarmReceiver.setAlarms(mContext, false);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SpLog.d(TAG, "onSharedPreferenceChanged:" + key);

		readConfiguraion(sharedPreferences, true);

		CloudBackupRequester.requestPrefsBackupToTheCloud();
	}

	@Override
	public String getSipServerAddress() {
		return mSipIp;
	}

	@Override
	public boolean getSoundFxEnabled() {
		return mSoundFxEnabled;
	}

	@Override
	public String getStoragePath() {
		return mSdcardStoragePath;
	}

	@Override
	public CodecFactory.CodecType getCodecType() {
		// Fixed regardless of preferences; the self-recording type below is fixed the same way.
		return CodecFactory.CodecType.Speex;
	}

	@Override
	public CodecFactory.CodecType getSelfRecordType() {
		return CodecFactory.CodecType.Wave;
	}

	@Override
	public int getAudioInputChannelMode() {
		return mAudioInputChannelMode;
	}

	@Override
	public int getAudioInputSource() {
		return mAudioInputSource;
	}

	@Override
	public int getAudioOutputChannelMode() {
		return mAudioOutputChannelMode;
	}

	@Override
	public int getAudioEncodingFormat() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}

	@Override
	public int getAudioSamplingRate() {
		return mHardwareSamplingRate;
	}

	@Override
	public int getAudioOutputStream() {
		return AudioManager.STREAM_MUSIC;
	}

	@Override
	public int getSipServerPort() {
		// Comes from Constants, not from a preference.
		return Constants.DEFAULT_SERVER_PORT;
	}

	@Override
	public String getLmsServerAddress() {
		return mLmsIp;
	}

	@Override
	public boolean DEBUG() {
		return mDebug;
	}

	@Override
	public boolean VERBOSE() {
		return mVerbose;
	}

	@Override
	public boolean getInFakeMode() {
		return mInFakeMode;
	}

	@Override
	public boolean shouldKeepRecording() {
		return mShouldKeepMrcpRecording;
	}

	@Override
	public boolean shouldSendUsageStatistics() {
		return mShouldSendUsageStatistics;
	}

	/**
	 * Returns 7 when the stored string is not an integer. For example, "3" gives 3, while "abc" or
	 * a null string gives 7, because parseInt throws NumberFormatException for both.
	 */
	@Override
	public int getNotificationDaysInterval() {
		int days = 7; //Default val;

		try {
			days = Integer.parseInt(mNotificationDaysInterval);
		} catch (NumberFormatException e) {
			SpLog.e(TAG, "failed to parse notification days interval string. Using 1 day.", e);
		}

		return days;
	}

	@Override
	public boolean usePaypalSandbox() {
		return mUsePaypalSandbox;
	}
}
