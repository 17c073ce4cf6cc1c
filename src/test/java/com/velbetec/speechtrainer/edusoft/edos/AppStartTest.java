package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.codecs.Codec;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.LmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final LmsStandIn mLms = AppHost.lms();

	@Test
	public void startSignsInAsTheDeviceUserAndClosesWithoutLicence() {
		int callsBefore = mLms.calls.size();
		EdosMainActivity launcher = Robolectric.buildActivity(EdosMainActivity.class).setup().get();

		assertTrue(AppHost.idleUntil(() -> AppHost.showingDialog() != null, 20000));
		Dialog notice = AppHost.showingDialog();
		assertTrue(AppHost.texts(notice.getWindow().getDecorView()).contains(launcher.getString(R.string.license_expired_some_features_will_not_work)));
		((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(AppHost.idleUntil(launcher::isFinishing, 20000));
		assertEquals(List.of("Register", "Authenticate", "UnitsMetadataList", "UserLicense"),
				new ArrayList<>(mLms.calls.subList(callsBefore, mLms.calls.size())));
		UserDataManager user = TrainerApplication.getUserData();
		assertEquals(HostedApplication.DEVICE_ID, user.getUsername());
		assertTrue(user.isDefaultCredentials());
		assertEquals(HostedApplication.DEVICE_ID, mLms.users.get(HostedApplication.DEVICE_ID).password);
		assertNotNull(user.getCurrentLmsSessionId());
		assertTrue(LmsConnectorImpl.isApplicationLicenseExpired());
	}

	/** Signs in from stored credentials as the splash does, with no popups to answer. */
	private LmsSignIn signIn(String username, String password) {
		TrainerApplication.getUserData().setCredentials(username, password, false);
		LmsSignIn signIn = new LmsSignIn(new LmsSignIn.LmsSignInListener() {
			public void onFinished(LmsSignIn originator) {
			}

			public Context getAppContext() {
				return RuntimeEnvironment.getApplication();
			}

			public void onLmsMessage(int titleId, int messageId, Object... args) {
			}

			public void onLmsMessage(int titleId, String message) {
			}

			public void onLmsMessage(String title, String message) {
			}
		});
		signIn.doLoginAsync();
		assertTrue(AppHost.idleUntil(signIn::isFinished, 20000));
		return signIn;
	}

	@Test
	public void wrongPasswordFailsTheSignInAndTheLicenceIsRefused() {
		LmsStandIn.User user = new LmsStandIn.User();
		user.name = "start.test@example.com";
		user.password = "correct horse";
		mLms.users.put(user.name, user);

		LmsSignIn wrong = signIn(user.name, "wrong password");
		assertFalse(wrong.hasFinishedSuccessfully());
		assertFalse(wrong.hasFinishedWithLoginSuccess());
		assertFalse(wrong.hasFinishedWithNetworkProblem());
		assertNull(TrainerApplication.getUserData().getCurrentLmsSessionId());

		LmsSignIn right = signIn(user.name, user.password);
		assertTrue(right.hasFinishedSuccessfully());
		assertNotNull(TrainerApplication.getUserData().getCurrentLmsSessionId());
		assertTrue(TrainerApplication.getUserData().isLicenseExpired());
		assertTrue(LmsConnectorImpl.isApplicationLicenseExpired());
		assertFalse(LmsConnectorImpl.isApplicationAsrLicensed());
	}

	@Test
	public void speexEncodesOneWidebandFrameIntoTheDeclaredSize() {
		assertTrue(AppHost.idleUntil(() -> TrainerApplication.getIniter().isInitializationDone(), 20000));
		Codec codec = CodecFactory.createCodec();
		assertEquals(640, codec.getRawInputFrameBytesSize());
		short[] frame = new short[320 * 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		}
		byte[] encoded = new byte[codec.getCompressedFrameBytesSize()];
		int first = codec.encode(frame, 0, encoded, 1);
		int second = codec.encode(frame, 320, encoded, 1);
		assertTrue(first > 0 && first <= 112);
		assertTrue(second > 0 && second <= 112);
		codec.close();
		assertTrue("an encode after close still encodes", codec.encode(frame, 0, encoded, 1) > 0);
	}
}
