/*
 * Exercises the recognizer connection through SpeakingHost: keep-alive and idle detection on the
 * SIP and MRCP clients, reconnecting after the server drops channels or after the SIP address
 * setting changes, how NetworkAdaptiveAlgorithm turns request timings into a quality, codec
 * quality and packet size, and how ConnectionTester reports a failed connection through dialogs.
 * Each test starts signed in, and tearDown releases SpeakingHost and clears the default
 * preferences, so a changed SIP address does not carry over into later tests. Server request
 * counts are compared against values taken at the start of a test, so earlier traffic does not
 * affect the checks.
 */
package com.velbetec.speechtrainer.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.AudioQuality;
import com.velbetec.speechtrainer.codecs.Codec;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.edusoft.edos.AppHost;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.naa.NetworkAdaptiveAlgorithm;
import com.velbetec.speechtrainer.naa.NetworkingQuality;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.sip.SipClient;
import com.velbetec.speechtrainer.ui.helpers.ConnectionTester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import standin.RecognizerStandIn;

/** Keeping the recognizer connection: keep-alive, idle close, reconnects, network adaptation, the connection tester. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionUpkeepTest {
	@Before
	public void setUp() {
		SpeakingHost.signIn();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
		// commit writes at once, so the preferences are already cleared when the next test starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/**
	 * Counts the exact matches of a request name among everything the server has received so far.
	 */
	private static int count(RecognizerStandIn server, String request) {
		return Collections.frequency(server.received, request);
	}

	@Test
	public void channelIsKeptAliveClosedWhenIdleAndReconnected() throws Exception {
		RecognizerStandIn server = SpeakingHost.recognizer();
		// These baselines make the later checks count only this test's requests.
		int invites = count(server, "INVITE");
		int options = count(server, "OPTIONS");
		int byes = count(server, "BYE");
		RecognizerChannelImpl channel = SpeakingHost.connectBehindLicence();
		assertEquals(RecognizerChannelState.Connected, channel.waitForConnection(50));

		// What the channel's loop does every 20 s: keep-alive, or release once idle for 3 minutes.
		SipClient sip = (SipClient) SpeakingHost.field(RecognizerChannelImpl.class, "mSipClient").get(channel);
		MrcpClient mrcp = (MrcpClient) SpeakingHost.field(RecognizerChannelImpl.class, "mMrcpClient").get(channel);
		// Together the two keep-alives add exactly one OPTIONS request, as the next check shows.
		sip.performKeepAlive();
		mrcp.performKeepAlive();
		assertEquals(options + 1, count(server, "OPTIONS"));
		assertFalse(mrcp.isIdleEnough());
		// Moves the last request time back 3 minutes and 1 ms, which is 180001 ms, just past the
		// idle limit, so isIdleEnough flips to true.
		SpeakingHost.field(MrcpClient.class, "mLastMrcpRequestTime").set(mrcp, System.currentTimeMillis() - 3 * 60 * 1000 - 1);
		assertTrue(mrcp.isIdleEnough());

		// A broken connection fails the request and marks the channel for reconnecting.
		server.dropChannels();
		// Once the channels are dropped, a recognize request fails with IOException instead of
		// hanging.
		assertThrows(IOException.class, () -> channel.recognizeRequest(new RecognizeOption[] { new RecognizeOption("Hello", 0) }));
		assertEquals(RecognizerChannelState.NetworkError, channel.waitForConnection(50));
		// Reconnecting sends a second INVITE; the old session's BYE may come later, so it is
		// polled for up to 2 s.
		SpeakingHost.connectBehindLicence();
		assertEquals(RecognizerChannelState.Connected, channel.waitForConnection(50));
		assertEquals(invites + 2, count(server, "INVITE"));
		assertTrue(SpeakingHost.idleUntil(() -> count(server, "BYE") == byes + 1, 2000));

		// A new SIP address setting asks for new connections; connecting again says goodbye to the old one.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Saving the setting is enough to move the channel to Disconnected with no further call,
		// and the config reads the new address.
		settings.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.settings_sip_server_address_key), "localhost").commit();
		assertEquals(RecognizerChannelState.Disconnected, channel.waitForConnection(50));
		assertEquals("localhost", TrainerApplication.getConfig().getSipServerAddress());
		Object before = SpeakingHost.field(RecognizerChannelImpl.class, "mSipClient").get(channel);
		SpeakingHost.connectBehindLicence();
		assertEquals(RecognizerChannelState.Connected, channel.waitForConnection(50));
		// A new SipClient replaces the old one, and the switch costs one more BYE and one more
		// INVITE.
		assertNotSame(before, SpeakingHost.field(RecognizerChannelImpl.class, "mSipClient").get(channel));
		assertTrue(SpeakingHost.idleUntil(() -> count(server, "BYE") == byes + 2, 2000));
		assertEquals(invites + 3, count(server, "INVITE"));
	}

	@Test
	public void networkQualityChoosesCodecQualityPacketSizeAndTimeouts() throws Exception {
		NetworkAdaptiveAlgorithm naa = TrainerApplication.getNaa();
		// With no timed requests yet, quality is Unknown, with packets of 420 and a no-input
		// timeout of 8000.
		assertEquals(NetworkingQuality.Unknown, naa.getCurrentNetworkingQuality());
		assertEquals(420, naa.maximumAudioPacketSize());
		assertEquals(8000, naa.getMrcpRecognizeNoInputTimeout());

		naa.notifyRecognizeRequestStart();
		// A 20 ms request counts as Good: High codec quality, packets of 520 and a timeout of
		// 6500.
		Thread.sleep(20);
		naa.notifyRecognizeRequestEnd();
		assertEquals(NetworkingQuality.Good, naa.getCurrentNetworkingQuality());
		assertEquals(AudioQuality.High, naa.getCodecAudioQuality());
		assertEquals(520, naa.maximumAudioPacketSize());
		assertEquals(6500, naa.getMrcpRecognizeNoInputTimeout());
		Codec high = CodecFactory.createCodec();

		// A request taking long counts as it goes.
		naa.notifyRecognizeRequestStart();
		// The request is still open, yet after 1600 ms quality is already Fair, and after about
		// 2300 ms in all it is Low with 350-byte packets.
		Thread.sleep(1600);
		assertEquals(NetworkingQuality.Fair, naa.getCurrentNetworkingQuality());
		assertEquals(AudioQuality.Medium, naa.getCodecAudioQuality());
		Thread.sleep(700);
		assertEquals(NetworkingQuality.Low, naa.getCurrentNetworkingQuality());
		assertEquals(AudioQuality.Low, naa.getCodecAudioQuality());
		assertEquals(350, naa.maximumAudioPacketSize());

		// The new quality gets a new codec; the one an encoder still holds keeps encoding.
		Codec low = CodecFactory.createCodec();
		assertNotSame(high, low);
		short[] speech = SpeakingHost.words(-8);
		byte[] frame = new byte[112];
		int bytes = high.encode(speech, 3200, frame, 1);
		assertTrue(bytes > 0);
		short[] decoded = new short[320];
		// Decoding the High codec's frame with the Low codec still yields 640, so a frame encoded
		// before the change stays readable after it.
		assertEquals(640, low.decode(java.util.Arrays.copyOf(frame, bytes), decoded, 1));
		// Closes the timing left open by the last notifyRecognizeRequestStart.
		naa.notifyRecognizeRequestTimingDone();
	}

	@Test
	public void connectionTesterTellsWhyThereIsNoConnection() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectionTester tester = new ConnectionTester(activity);
		// result[0] starts as true, so only startTest can make it false; result[1] records that
		// the thread has finished.
		boolean[] result = { true, false };
		// startTest runs on its own thread so this thread can keep idling the main looper, which
		// lets the tester's dialogs show.
		new Thread(() -> {
			result[0] = tester.startTest(true);
			result[1] = true;
		}).start();
		// The first dialog is the reconnect message; the wait then skips ProgressDialog, itself an
		// AlertDialog, until a plain AlertDialog shows.
		assertTrue(SpeakingHost.idleUntil(() -> AppHost.showingDialog() != null
				&& AppHost.describe(AppHost.showingDialog()).contains(activity.getString(R.string.error_connection_error_try_to_reconnect)), 2000));
		assertTrue(SpeakingHost.idleUntil(() -> AppHost.showingDialog() instanceof AlertDialog
				&& !(AppHost.showingDialog() instanceof ProgressDialog), 20000));
		AlertDialog message = (AlertDialog) AppHost.showingDialog();
		assertEquals("Dialog: Oops | [Oops, " + activity.getString(R.string.error_unable_to_connect) + ", OK]", AppHost.describe(message));
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(SpeakingHost.idleUntil(() -> result[1], 2000));
		// Once OK is pressed, startTest returns false, meaning the test found no connection.
		assertFalse(result[0]);
	}
}
