/*
 * Sets the fake-mode preference after sign-in, so SipClientFactory returns a FakeSipClient whose
 * channels are PresentationMrcpClient instances that answer offline. The speaking screen is then
 * played through idleUntil with the activity, and the server's request count is compared before
 * and after to show no request reached it. tearDown releases SpeakingHost first and then clears
 * every default preference, so the flag does not carry into other tests.
 */
package com.velbetec.speechtrainer.ui;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.mrcp.PresentationMrcpClient;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.recognizer.SpeakingHost;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sip.FakeSipClient;
import com.velbetec.speechtrainer.sip.SipClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fake mode: the app's own offline recognizer stands in for the server. */
@RunWith(RobolectricTestRunner.class)
public class FakeModeTest {
	@Before
	public void setUp() throws Exception {
		SpeakingHost.signIn();
		// commit writes synchronously, so the factory sees the flag on its next call in this test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_fake_mode_key), true).commit();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
		// clear removes every default preference, not only the fake-mode flag.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	@Test
	public void fakeModeRecognizesOfflineInItsPresentationOrder() throws Exception {
		assertTrue(SipClientFactory.createSipClient() instanceof FakeSipClient);
		// Taken before the screen opens; the final equality shows the whole exchange stayed
		// offline.
		int requests = SpeakingHost.recognizer().received.size();
		SpeakUiActivity screen = SpeakingDialogTest.openSpeakScreen();
		screen.findViewById(R.id.play_video_image_option_button).performClick();

		// The presentation's first answer is the second option, graded 2 to 4, without a word said.
		String[] seen = { null };
		// The lambda stores the highlighted text in seen, so the loop and the assertion share one
		// value.
		assertTrue(idleUntil(screen, () -> (seen[0] = SpeakingDialogTest.highlighted(screen)) != null, 20000));
		assertEquals("A cup of tea, please.", seen[0]);
		assertTrue(idleUntil(screen, () -> shadowOf(screen).getNextStartedActivity() != null, 10000));
		// Score of the first entry in the user's branch for the live session.
		int score = Session.CurrentLiveSession.getUserBranch().iterator().next().SentenceScore;
		assertTrue(score >= 2 && score <= 4);
		assertEquals(requests, SpeakingHost.recognizer().received.size());
	}

	@Test
	public void fakeRecognizerIsNotIdleRightAfterConnecting() throws Exception {
		// The channel's own thread stops at the licence check in fake mode too.
		assertNotEquals(RecognizerChannelState.Connected, RecognizerChannelProvider.getChannel().waitForConnection(500));
		// Created straight from a fresh client rather than through the provider's channel.
		NetworkedRecognizer recognizer = SipClientFactory.createSipClient().createMrcpChannel();
		assertTrue(recognizer instanceof PresentationMrcpClient);
		// Right after creation it reports not idle enough.
		assertFalse(recognizer.isIdleEnough());
	}
}
