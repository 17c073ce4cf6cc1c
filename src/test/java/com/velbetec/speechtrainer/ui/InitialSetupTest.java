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
import com.velbetec.speechtrainer.ui.unitflow.UnitFlowStrategyFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The initial setup: the Welcome unit's intro video and microphone check, as the speaking catalog opens it. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {
	@Before
	public void setUp() throws Exception {
		SpeakingHost.signIn();
		SpeakingHost.installUnit(0, "Welcome", "poster_0.jpg", "",
				"Listen.xml", "<Listen video=\"intro.mp4\"><Subtitle speakerIndex=\"1\" subtitleMilisecondsOffset=\"0\" subtitleStringId=\"1\"/></Listen>",
				"InteractiveDialog.xml", "<InteractiveDialog><DeviceRootNode video=\"mic_check.mp4\" sentenceStringId=\"2\">"
						+ "<UserOption optionNodeId=\"1\" sentenceStringId=\"3\"><NextDeviceSideNode video=\"ready.mp4\" sentenceStringId=\"4\"/>"
						+ "</UserOption></DeviceRootNode></InteractiveDialog>",
				"Strings.xml", "<Strings><String id=\"1\">Welcome!</String><String id=\"2\">Please say: testing one two three.</String>"
						+ "<String id=\"3\">Testing one two three.</String><String id=\"4\">Your microphone works.</String></Strings>");
		SpeakingHost.connectBehindLicence();
	}

	@After
	public void tearDown() throws Exception {
		SpeakingHost.release();
		Session.CurrentLiveSession = null;
		Session.CurrentLiveSessionDeviceNode = null;
	}

	private InitialSetupUiActivity open() throws Exception {
		Intent welcome = UnitFlowStrategyFactory.getStrategy("Welcome").constructNodes(0, RuntimeEnvironment.getApplication());
		return SpeakingDialogTest.behindLicence(Robolectric.buildActivity(InitialSetupUiActivity.class, welcome).setup().get());
	}

	private static boolean play(InitialSetupUiActivity setup, java.util.function.BooleanSupplier condition, long ms) {
		return idleUntil(setup, condition, ms);
	}

	private static void say(InitialSetupUiActivity setup, double... levels) {
		assertTrue(play(setup, () -> SpeakingDialogTest.options(setup).contains("Testing one two three.")
				&& SpeakingDialogTest.highlighted(setup) == null && !MIC.saying(), 20000));
		MIC.say(words(levels));
	}

	@Test
	public void introAndMicrophoneCheckWithErrorVideoAfterAFailure() throws Exception {
		InitialSetupUiActivity setup = open();
		say(setup, -8, -8);
		assertTrue(play(setup, () -> SpeakingHost.VIDEOS.contains("setup_x_error.mp4"), 20000));
		say(setup, -8, -8, -8, -8);
		assertTrue(play(setup, setup::isFinishing, 20000));
		assertEquals("[intro.mp4, mic_check.mp4, setup_x_error.mp4, ready.mp4]", SpeakingHost.VIDEOS.toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
		assertEquals(4, Session.CurrentLiveSession.getUserBranch().iterator().next().SentenceScore);
	}

	@Test
	public void thirdFailureAsksToCheckNetworkAndMicrophone() throws Exception {
		InitialSetupUiActivity setup = open();
		for (int failure = 1; failure <= 2; failure++) {
			say(setup, -8);
			int errors = failure;
			assertTrue(play(setup, () -> java.util.Collections.frequency(SpeakingHost.VIDEOS, "setup_x_error.mp4") == errors, 20000));
		}
		say(setup, -8);
		assertTrue(SpeakingDialogTest.answerAlert("Oops", DialogInterface.BUTTON_POSITIVE).contains("microphone"));
		assertTrue(play(setup, setup::isFinishing, 5000));
		assertEquals("[intro.mp4, mic_check.mp4, setup_x_error.mp4, setup_x_error.mp4]", SpeakingHost.VIDEOS.toString());
	}
}
