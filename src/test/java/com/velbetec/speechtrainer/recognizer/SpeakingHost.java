package com.velbetec.speechtrainer.recognizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;
import com.velbetec.speechtrainer.edusoft.edos.ContentCatalogTest;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.RecognizerStandIn;

/**
 * The host's part of the speaking tests under Robolectric: the recognition server stand-in on the
 * app's SIP address, a microphone the user speaks into (ShadowAudioRecord), device media that plays
 * for MEDIA_MS, a signed-in user, the units played from the speaking catalog, and the recognizer
 * channel connected from just behind the licence check (the channel's own thread stops at the
 * check, so the connecting step after it is run here).
 */
public final class SpeakingHost {
	public static final int MEDIA_MS = 400;
	public static final int RATE = 16000;
	private static RecognizerStandIn msRecognizer;
	public static final Microphone MIC = new Microphone();
	/** The file names of the videos the device played, in order. */
	public static final List<String> VIDEOS = new ArrayList<>();

	private SpeakingHost() {
	}

	public static synchronized RecognizerStandIn recognizer() {
		if (msRecognizer == null) {
			try {
				msRecognizer = new RecognizerStandIn(RecognizerStandIn.SIP_PORT).start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		msRecognizer.capacity = 4;
		msRecognizer.redirectTo = null;
		return msRecognizer;
	}

	/** Signs a new user in as the app does (LmsSignIn: Register, Authenticate, UserLicense), the microphone and the media in place. */
	public static void signIn() {
		AppHost.lms();
		recognizer();
		ShadowAudioRecord.setSource(MIC);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 10));
		final Context app = RuntimeEnvironment.getApplication();
		String user = "speaker" + UUID.randomUUID().toString().substring(0, 8);
		LmsSignIn signIn = new LmsSignIn(new LmsSignIn.LmsSignInListener() {
			public void onFinished(LmsSignIn originator) { }
			public Context getAppContext() { return app; }
			public void onLmsMessage(int unitId, int moduleType, Object... args) { }
			public void onLmsMessage(int unitId, String serverMessage) { }
			public void onLmsMessage(String serverMessageKey, String serverMessage) { }
		}, user, "secret12", user + "@example.com", false);
		signIn.doLoginAsync();
		if (!idleUntil(signIn::isFinished, 30000) || !signIn.hasFinishedWithLoginSuccess()) {
			throw new IllegalStateException("Sign-in failed");
		}
	}

	/**
	 * The channel's thread refuses to connect (no licence); this runs the connecting step that
	 * comes after the check and makes the connected channel the provider's.
	 */
	public static RecognizerChannelImpl connectBehindLicence() throws Exception {
		RecognizerChannelImpl channel = (RecognizerChannelImpl) RecognizerChannelProvider.getChannel();
		((Thread) field(RecognizerChannelImpl.class, "mConnectorThread").get(channel)).join();
		Method connect = RecognizerChannelImpl.class.getDeclaredMethod("connectorThreadFunction");
		connect.setAccessible(true);
		try {
			connect.invoke(channel);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		field(RecognizerChannelProvider.class, "msChannel").set(null, channel);
		return channel;
	}

	/** Closes the provider's channel and its SIP and MRCP clients. */
	public static void release() throws Exception {
		Object channel = field(RecognizerChannelProvider.class, "msChannel").get(null);
		RecognizerChannelProvider.releaseChannel();
		if (channel != null) {
			Method close = RecognizerChannelImpl.class.getDeclaredMethod("closeSockets");
			close.setAccessible(true);
			close.invoke(channel);
		}
		MIC.clear();
		VIDEOS.clear();
		ShadowAudioRecord.clearSource();
		Session.CurrentLiveSession = null;
		Session.CurrentLiveSessionDeviceNode = null;
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The Welcome unit, bundled with the app; and the stand-in catalog's free Speaking unit. */
	public static final long WELCOME_UNIT = 0;
	public static final long SPEAKING_UNIT = 101;

	/**
	 * The intent the speaking catalog's action button starts for the unit, as a user opens it: the
	 * unit downloaded through the catalog first when it is not stored yet.
	 */
	public static Intent playFromSpeakingCatalog(long unitId) {
		ContentCatalogUiActivity catalog = ContentCatalogTest.openSpeakingCatalog();
		ContentCatalogTest.select(catalog, unitId);
		if (ContentCatalogTest.image(catalog, R.id.unit_action_image_button) == R.drawable.general_download_icon_wide) {
			catalog.findViewById(R.id.unit_action_image_button).performClick();
			if (!idleUntil(() -> ContentCatalogTest.image(catalog, R.id.unit_action_image_button) == R.drawable.general_play_icon_wide, 20000)) {
				throw new IllegalStateException("Unit " + unitId + " not downloaded");
			}
		}
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		return shadowOf(catalog).getNextStartedActivity();
	}

	/**
	 * Idles the main looper, its clock following real time, until the condition holds; plays the
	 * videos of the activity's VideoViews on the way (the device's video player).
	 */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		return idleUntil(null, condition, timeoutMs);
	}

	public static boolean idleUntil(Activity videos, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (videos != null) {
				playVideo(videos.findViewById(com.velbetec.speechtrainer.R.id.video_view));
				playVideo(videos.findViewById(com.velbetec.speechtrainer.R.id.native_talker_video));
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The device plays a video the view was given: prepared now, completed MEDIA_MS later. */
	private static void playVideo(android.view.View view) {
		if (!(view instanceof VideoView)) {
			return;
		}
		final ShadowVideoView video = shadowOf((VideoView) view);
		MediaPlayer.OnPreparedListener prepared = video.getOnPreparedListener();
		if (prepared == null || video.getVideoURIString() == null) {
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(video.getVideoURIString());
			player.prepare();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		video.setDuration(MEDIA_MS);
		VIDEOS.add(video.getVideoURIString().substring(video.getVideoURIString().lastIndexOf('/') + 1));
		prepared.onPrepared(player);
		final MediaPlayer.OnCompletionListener completion = video.getOnCompletionListener();
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (completion != null && completion == video.getOnCompletionListener()) {
				completion.onCompletion(player);
			}
		}, MEDIA_MS);
	}

	/**
	 * The device's microphone: it records in real time, silence unless the user is saying
	 * something (say), and keeps what it was asked to say.
	 */
	public static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private final List<short[]> mPending = new ArrayList<>();
		private int mPosition;
		private long mStart;
		private long mSamples;

		public synchronized void say(short[] pcm) {
			mPending.add(pcm);
		}

		public synchronized boolean saying() {
			return !mPending.isEmpty();
		}

		synchronized void clear() {
			mPending.clear();
			mPosition = 0;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			// A read hands over at most one 100 ms period: the app asks for 520 ms at once here and
			// takes 600 ms without audio for a stuck recorder (AudioDataSplitter then fills in 600 ms
			// of noise), which a read running late on a loaded machine would otherwise look like.
			size = Math.min(size, RATE / 10);
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (mStart == 0 || now > mStart + mSamples * 1000 / RATE + 300) {
					mStart = now;
					mSamples = 0;
				}
				mSamples += size;
			}
			long due = mStart + mSamples * 1000 / RATE;
			if (due > now) {
				try {
					Thread.sleep(due - now);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			synchronized (this) {
				for (int i = 0; i < size; i++) {
					short sample = 0;
					if (!mPending.isEmpty()) {
						sample = mPending.get(0)[mPosition++];
						if (mPosition == mPending.get(0).length) {
							mPending.remove(0);
							mPosition = 0;
						}
					}
					data[offset + i] = sample;
				}
			}
			return size;
		}
	}

	/** Speech as the recognizer stand-in hears it: a word a 280 ms voiced run at the given level in dBFS, 200 ms apart. */
	public static short[] words(double... levels) {
		int word = RATE * 280 / 1000;
		int gap = RATE * 200 / 1000;
		short[] pcm = new short[gap + levels.length * (word + gap)];
		for (int w = 0; w < levels.length; w++) {
			double amplitude = 32768 * Math.pow(10, levels[w] / 20);
			for (int i = 0; i < word; i++) {
				double t = (double) i / RATE;
				double fade = Math.min(1, Math.min(i, word - i) / 160.0);
				pcm[gap + w * (word + gap) + i] = (short) (fade * amplitude
						* (Math.sin(2 * Math.PI * 220 * t) + Math.sin(2 * Math.PI * 660 * t)));
			}
		}
		return pcm;
	}
}
