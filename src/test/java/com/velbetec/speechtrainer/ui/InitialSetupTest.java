package com.velbetec.speechtrainer.ui;

import static com.velbetec.speechtrainer.recognizer.SpeakingHost.MIC;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.idleUntil;
import static com.velbetec.speechtrainer.recognizer.SpeakingHost.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velbetec.speechtrainer.recognizer.SpeakingHost;
import com.velbetec.speechtrainer.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The initial setup: the bundled Welcome unit's intro video and microphone check, as the speaking catalog opens it. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {
	@Before
	public void setUp() throws Exception {
		SpeakingHost.signIn();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
	}

	/** The Welcome unit played from the speaking catalog, the recognizer connected behind the licence check. */
	private InitialSetupUiActivity open() throws Exception {
		// The intent is taken before connecting, and the activity is built from it only once the
		// channel is the provider's.
		Intent welcome = SpeakingHost.playFromSpeakingCatalog(SpeakingHost.WELCOME_UNIT);
		SpeakingHost.connectBehindLicence();
		return SpeakingDialogTest.behindLicence(Robolectric.buildActivity(InitialSetupUiActivity.class, welcome).setup().get());
	}

	private static boolean play(InitialSetupUiActivity setup, java.util.function.BooleanSupplier condition, long ms) {
		return idleUntil(setup, condition, ms);
	}

	private static void say(InitialSetupUiActivity setup, double... levels) {
		assertTrue(play(setup, () -> SpeakingDialogTest.options(setup).contains("Hello, I am ready.")
				&& SpeakingDialogTest.highlighted(setup) == null && !MIC.saying(), 20000));
		MIC.say(words(levels));
	}

	@Test
	public void introAndMicrophoneCheckWithErrorVideoAfterAFailure() throws Exception {
		InitialSetupUiActivity setup = open();
		// Two words at -8 dBFS fail the check and bring the error video; four words then pass it.
		say(setup, -8, -8);
		assertTrue(play(setup, () -> SpeakingHost.VIDEOS.contains("setup_x_error.mp4"), 20000));
		say(setup, -8, -8, -8, -8);
		assertTrue(play(setup, setup::isFinishing, 20000));
		// After the error video the intro plays again before the second attempt.
		assertEquals("[intro.mp4, intro.mp4, setup_x_error.mp4, intro.mp4]", SpeakingHost.VIDEOS.toString());
		// Passing the check still leaves RESULT_CANCELED as the result code, with the sentence
		// scored 4.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
		assertEquals(4, Session.CurrentLiveSession.getUserBranch().iterator().next().SentenceScore);
	}

	@Test
	public void thirdFailureAsksToCheckNetworkAndMicrophone() throws Exception {
		InitialSetupUiActivity setup = open();
		for (int failure = 1; failure <= 2; failure++) {
			say(setup, -8);
			// Copied into a final local so the lambda can wait for exactly that many error videos.
			int errors = failure;
			assertTrue(play(setup, () -> java.util.Collections.frequency(SpeakingHost.VIDEOS, "setup_x_error.mp4") == errors, 20000));
		}
		// A third one-word failure shows an "Oops" alert about the microphone instead of another
		// error video.
		say(setup, -8);
		assertTrue(SpeakingDialogTest.answerAlert("Oops", DialogInterface.BUTTON_POSITIVE).contains("microphone"));
		// Answering the alert's positive button finishes the activity within 5 s.
		assertTrue(play(setup, setup::isFinishing, 5000));
		assertEquals("[intro.mp4, intro.mp4, setup_x_error.mp4, setup_x_error.mp4]", SpeakingHost.VIDEOS.toString());
	}
}
