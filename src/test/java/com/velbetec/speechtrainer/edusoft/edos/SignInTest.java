/*
 * Drives the app's sign-in, account, licence, message, web sign-in and banner screens under
 * Robolectric against the LmsStandIn server that AppHost hands out, checking the REST calls it
 * records, the users and sessions it keeps, the user data the app stores and the popups the app
 * shows. Each test builds the activities it needs, clicks their views and then idles through
 * answer, which presses the positive button of each showing alert and records its description in
 * mPopups until a condition holds. The LmsStandIn instance and the app's stored user data are
 * shared by all tests. clearCalls runs before each test and restoreStandIn after it, so recorded
 * calls, queued server messages and a replaced Register page do not carry over.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.UserAccountReceiverActivity;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.main.WebMainActivity;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.LicenseInfoUiActivity;
import com.velbetec.speechtrainer.ui.credentials.CreateUserUiActivity;
import com.velbetec.speechtrainer.ui.credentials.EditCredentialsUiActivity;
import com.velbetec.speechtrainer.ui.credentials.ForgotCredentialsUiActivity;
import com.velbetec.speechtrainer.ui.credentials.ShowCredentialsUiActivity;
import com.velbetec.speechtrainer.ui.credentials.StartupUserSelectionUiActivity;
import com.velbetec.speechtrainer.ui.credentials.UserLoginUiActivity;
import com.velbetec.speechtrainer.ui.plankton.GeneralWebViewUiActivity;
import com.velbetec.speechtrainer.ui.plankton.MainPlanktonUiActivity;
import com.velbetec.speechtrainer.ui.plankton.RegisterPlanktonUiActivity;
import com.velbetec.speechtrainer.ui.plankton.UserCredentialsPlanktonUiActivity;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.LmsStandIn;

/**
 * Sign-in, credentials, server messages, licence, credentials from another app,
 * web sign-in and the vendor banner, run from the screens the app opens them from against the LMS
 * stand-in. The stand-in grants no licence, so EDOS's start ends at its licence gate.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Shared with AppHost and every test; its calls and messages lists are only touched here while
	 * holding this object's lock.
	 */
	private final LmsStandIn mLms = AppHost.lms();
	/** The popups answered so far, as AppHost describes them */
	private final List<String> mPopups = new ArrayList<>();

	/**
	 * Runs before each test so that assertions such as calls().subList(0, 2) see only the requests
	 * of the current test.
	 */
	@Before
	public void clearCalls() {
		synchronized (mLms) {
			mLms.calls.clear();
		}
	}

	@After
	public void restoreStandIn() {
		// Messages added by one test would otherwise be shown again at every later start of the
		// main activity.
		synchronized (mLms) {
			mLms.messages.clear();
		}
		// Drops the failing Register page that serverDown installs, in case a test ends before
		// putting the normal one back.
		mLms.pages.remove(LmsStandIn.REST + "Register");
	}

	@Test
	public void startSignsInTheDeviceUserThenUsesTheStoredOneAndStopsAtTheLicenceGate() {
		EdosMainActivity first = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		// Waits for the activity to finish while answering the no-licence popup that the refused
		// licence raises.
		answer(first::isFinishing);
		// Only the order of the first two calls is fixed; the licence query comes later, so it is
		// only checked for presence.
		assertEquals(List.of("Register", "Authenticate"), calls().subList(0, 2));
		assertTrue(calls().contains("UserLicense"));
		assertEquals(List.of(popup(R.string.no_license_title, R.string.license_expired_some_features_will_not_work)), mPopups);
		UserDataManager user = TrainerApplication.getUserData();
		assertEquals(HostedApplication.DEVICE_ID, user.getUsername());
		assertTrue(user.isDefaultCredentials() && user.isLicenseExpired());
		assertTrue(mLms.users.containsKey(HostedApplication.DEVICE_ID));

		// Resets the recorded calls between the two starts, so the second start's list begins with
		// its own first request.
		clearCalls();
		EdosMainActivity second = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		answer(second::isFinishing);
		assertEquals("Authenticate", calls().get(0));
		assertFalse(calls().contains("Register"));
	}

	@Test
	public void chooserSignsUpANewAccount() {
		StartupUserSelectionUiActivity chooser = Robolectric.buildActivity(StartupUserSelectionUiActivity.class).setup().get();
		chooser.findViewById(R.id.btn_goto_signup).performClick();
		Intent opened = shadowOf(chooser).getNextStartedActivity();
		CreateUserUiActivity create = Robolectric.buildActivity(CreateUserUiActivity.class, opened).setup().get();
		fillCreateUser(create, "ann@example.com", "annpass12", "annpass12");
		create.findViewById(R.id.btn_register_new_user).performClick();
		answer(create::isFinishing);

		// A successful sign-up leaves the raw result code 0, the value of
		// Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(create).getResultCode());
		assertEquals("annpass12", mLms.users.get("ann@example.com").password);
		assertEquals("ann@example.com", TrainerApplication.getUserData().getUsername());
		assertFalse(TrainerApplication.getUserData().isDefaultCredentials());
		// The chooser and the create screen were built as separate activities, so the create
		// screen's result is handed to the chooser by hand.
		shadowOf(chooser).receiveResult(opened, shadowOf(create).getResultCode(), null);
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void chooserSignsInAndTheLoginScreenSendsForgottenCredentials() {
		addUser("bob@example.com", "bobpass12");
		StartupUserSelectionUiActivity chooser = Robolectric.buildActivity(StartupUserSelectionUiActivity.class).setup().get();
		chooser.findViewById(R.id.btn_goto_signin).performClick();
		UserLoginUiActivity login = Robolectric.buildActivity(UserLoginUiActivity.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		type(login, R.id.signin_username_input, "bob@example.com");
		login.findViewById(R.id.btn_forgot_credentials).performClick();
		ForgotCredentialsUiActivity forgot = Robolectric.buildActivity(ForgotCredentialsUiActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(forgot, R.id.reset_email_input, "bob@example.com");
		forgot.findViewById(R.id.btn_reset).performClick();
		answer(forgot::isFinishing);
		assertEquals(popup(R.string.reset_done_title, R.string.reset_done_message, "bob@example.com"), mPopups.get(0));

		type(login, R.id.signin_password_input, "bobpass12");
		login.findViewById(R.id.btn_login).performClick();
		answer(login::isFinishing);
		assertEquals(0, shadowOf(login).getResultCode());
		assertEquals("bob@example.com", mLms.sessionUser(TrainerApplication.getUserData().getCurrentLmsSessionId()));
	}

	@Test
	public void editCredentialsChangesTheAccountShowsItAndSignsOut() {
		signIn("cat@example.com", "catpass12");
		EditCredentialsUiActivity edit = Robolectric.buildActivity(EditCredentialsUiActivity.class).setup().get();
		fillCreateUser(edit, "cat2@example.com", "catpass34", "catpass34");
		edit.findViewById(R.id.btn_register_new_user).performClick();
		answer(edit::isFinishing);
		assertEquals(popup(R.string.change_creds_done_title, R.string.change_creds_done_email_changed_message, "cat2@example.com"), mPopups.get(0));
		assertEquals("catpass34", mLms.users.get("cat2@example.com").password);
		ShowCredentialsUiActivity show = Robolectric.buildActivity(ShowCredentialsUiActivity.class).setup().get();
		assertEquals("cat2@example.com", ((EditText) show.findViewById(R.id.username_input)).getText().toString());

		edit = Robolectric.buildActivity(EditCredentialsUiActivity.class).setup().get();
		edit.findViewById(R.id.bottom_signout_link).performClick();
		// Called with a condition that already holds and a zero limit, so the sign-out's posted
		// work is processed before the checks below.
		AppHost.idleUntil(() -> true, 0);
		assertEquals(null, TrainerApplication.getUserData().getUsername());
		// The restart is started from the application rather than from the edit screen, so it is
		// read from the application's shadow.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EdosMainActivity.class.getName(), restart.getComponent().getClassName());

		// Device credentials marked as default make a new edit screen finish at once and open the
		// chooser instead.
		store(HostedApplication.DEVICE_ID, HostedApplication.DEVICE_ID, true);
		edit = Robolectric.buildActivity(EditCredentialsUiActivity.class).setup().get();
		assertTrue(edit.isFinishing());
		assertEquals(StartupUserSelectionUiActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverMessagesShowOncePerStartAndShowOnceMessagesOnlyOnce() {
		synchronized (mLms) {
			mLms.messages.add(new LmsStandIn.Message(101, "Maintenance", "Down tonight", true));
			mLms.messages.add(new LmsStandIn.Message(102, "", "Practice daily", false));
		}
		String noLicence = popup(R.string.no_license_title, R.string.license_expired_some_features_will_not_work);
		EdosMainActivity first = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		answer(first::isFinishing);
		// The no-licence popup comes first, then the server messages in the order they were
		// queued.
		assertEquals(List.of(noLicence, "Dialog: Maintenance | [Maintenance, Down tonight, OK]", "Dialog: Message | [Message, Practice daily, OK]"), mPopups);
		// The show-once message is recorded as seen in the app's SQLite store, which is what keeps
		// it from showing again.
		assertTrue(((VelbeTecSQLiteConnection) TrainerApplication.getUserData()).hasMessageSeen(101));

		mPopups.clear();
		EdosMainActivity second = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		answer(second::isFinishing);
		// At the second start only the message that is not show-once is shown again.
		assertEquals(List.of(noLicence, "Dialog: Message | [Message, Practice daily, OK]"), mPopups);
	}

	@Test
	public void licenceScreenShowsTheExpiryAndTheStandInRefusesEveryCode() {
		signIn("dan@example.com", "danpass12");
		clearCalls();
		// Built by hand because the rejection text needs no format arguments and is compared
		// against whole popup descriptions.
		String rejected = "Dialog: " + str(R.string.error_oops_title) + " | [" + str(R.string.error_oops_title) + ", "
				+ str(R.string.error_lms_error_license_rejected) + ", OK]";
		LicenseInfoUiActivity licence = Robolectric.buildActivity(LicenseInfoUiActivity.class).setup().get();
		// AppHost.texts collects the visible texts of the view tree, where the expiry notice must
		// appear.
		assertTrue(AppHost.texts(licence.getWindow().getDecorView()).contains(str(R.string.license_expired)));
		licence.findViewById(R.id.enter_license_code_button).performClick();
		// The code-entry dialog holds an EditText with id input; its positive button submits the
		// typed code.
		AlertDialog enter = (AlertDialog) AppHost.showingDialog();
		((EditText) enter.findViewById(R.id.input)).setText("ABCD-1234");
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(() -> !mPopups.isEmpty());
		assertEquals(List.of(rejected), mPopups);
		// Exactly one licence submission reaches the LMS, sent as a PUT.
		assertEquals(List.of("PUT UserLicense"), calls());

		clearCalls();
		// Two deep links with different vendor parameters both end in the rejection popup, but
		// only one PUT UserLicense call is recorded for them.
		Robolectric.buildActivity(LicenseInfoUiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("velbetec://license?key=K1&platform=26&vendor=2"))).setup();
		Robolectric.buildActivity(LicenseInfoUiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("velbetec://license?key=K2&platform=26&vendor=1"))).setup();
		answer(() -> mPopups.size() == 2);
		assertEquals(List.of(rejected, rejected), mPopups);
		assertEquals(List.of("PUT UserLicense"), calls());
		// An empty code refreshes the licence, which the LMS refuses (3: expired).
		licence.findViewById(R.id.enter_license_code_button).performClick();
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(() -> mPopups.size() == 3);
		assertEquals(popup(R.string.error_oops_title, R.string.error_lms_error_code, 3), mPopups.get(2));

		clearCalls();
		licence.findViewById(R.id.buy_license_button).performClick();
		// The buy button must reach the LMS's PurchasePlan call and leave no dialog open.
		answer(() -> calls().contains("PurchasePlan") && AppHost.showingDialog() == null);
	}

	@Test
	public void accountReceiverChecksTheSenderAndStoresItsCredentials() {
		addUser("eve@example.com", "evepass12");
		// The device user is signed in first, so the receiver's effect on the stored user can be
		// seen.
		signIn(HostedApplication.DEVICE_ID, HostedApplication.DEVICE_ID);
		// A complete and valid hand-over; each failing case below copies it with new
		// Intent(account) and overrides a single extra, leaving account unchanged.
		Intent account = new Intent().putExtra("user_name", "eve@example.com").putExtra("password", "evepass12")
				.putExtra("vendor_id", 1).putExtra("platform_id", 26).putExtra("application_id", RuntimeEnvironment.getApplication().getPackageName());
		Activity receiver = Robolectric.buildActivity(UserAccountReceiverActivity.class, new Intent(account).putExtra("vendor_id", 7)).setup().get();
		// A refused sender still finishes with -1, Activity.RESULT_OK, and reports the reason in
		// the ERROR_MESSAGE extra.
		assertEquals(-1, shadowOf(receiver).getResultCode());
		assertEquals("Vendor ID is incorrect", shadowOf(receiver).getResultIntent().getStringExtra("ERROR_MESSAGE"));
		receiver = Robolectric.buildActivity(UserAccountReceiverActivity.class, new Intent(account).putExtra("password", "")).setup().get();
		assertEquals("No new password", shadowOf(receiver).getResultIntent().getStringExtra("ERROR_MESSAGE"));
		// Neither refused hand-over changed the stored user.
		assertEquals(HostedApplication.DEVICE_ID, TrainerApplication.getUserData().getUsername());

		receiver = Robolectric.buildActivity(UserAccountReceiverActivity.class, account).setup().get();
		assertTrue(receiver.isFinishing());
		assertEquals(0, shadowOf(receiver).getResultCode());
		UserDataManager user = TrainerApplication.getUserData();
		assertEquals("eve@example.com", user.getUsername());
		// The receiver only stores the credentials and sets no session; the next start of the main
		// activity signs them in.
		assertTrue(user.getCurrentLmsSessionId() == null && !user.isDefaultCredentials());
		EdosMainActivity start = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		answer(start::isFinishing);
		assertEquals("eve@example.com", mLms.sessionUser(user.getCurrentLmsSessionId()));
	}

	@Test
	public void webSignInPagesHandTheSessionToTheApp() throws Exception {
		addUser("fay@example.com", "faypass12");
		WebMainActivity web = Robolectric.buildActivity(WebMainActivity.class).setup().get();
		WebView view = web.findViewById(R.id.activity_web_view);
		// Moves the main looper's clock on by one second per round until the WebView has been
		// given a URL, within a limit of 10000.
		AppHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return shadowOf(view).getLastLoadedUrl() != null;
		}, 10000);
		assertEquals(mLms.address() + "/plankton/plankton", shadowOf(view).getLastLoadedUrl());
		// The user fills the page's form in
		runPage(view, shadowOf(view).getLastLoadedUrl() + "?user_name=fay%40example.com&password=faypass12");
		AppHost.idleUntil(() -> true, 0);
		// A successful web sign-in opens the main menu.
		assertEquals(MainMenuUiActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		UserDataManager user = TrainerApplication.getUserData();
		assertEquals("fay@example.com", mLms.sessionUser(user.getCurrentLmsSessionId()));
		assertEquals("faypass12", user.getPassword());

		// Paths expected for the three web screens; the main one carries the stored user name and
		// password as query parameters because the user is signed in.
		String[] paths = { "/plankton/plankton?user_name=fay%40example.com&password=faypass12", "/plankton/register", "/plankton/credentials" };
		Class<?>[] screens = { MainPlanktonUiActivity.class, RegisterPlanktonUiActivity.class, UserCredentialsPlanktonUiActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// asSubclass is needed because buildActivity requires an Activity subclass and the
			// array only holds Class<?>.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
			assertEquals(mLms.address() + paths[i], shadowOf((WebView) screen.findViewById(R.id.activity_web_view)).getLastLoadedUrl());
		}
		Activity credentials = Robolectric.buildActivity(UserCredentialsPlanktonUiActivity.class).setup().get();
		// The credentials page's script takes the current and new user name and password, and
		// changes the account through the bridge.
		runPage(credentials.findViewById(R.id.activity_web_view),
				mLms.address() + "/plankton/credentials?user_name=fay%40example.com&password=faypass12&new_user_name=fay2%40example.com&new_password=faypass34");
		AppHost.idleUntil(credentials::isFinishing, 2000);
		assertEquals(0, shadowOf(credentials).getResultCode());
		assertEquals("fay2@example.com", user.getUsername());
		// Both the stored user name and the LMS session follow the rename.
		assertEquals("fay2@example.com", mLms.sessionUser(user.getCurrentLmsSessionId()));
	}

	@Test
	public void mainMenuShowsTheVendorBannerAndOpensTheForum() throws Exception {
		signIn("gus@example.com", "guspass12");
		String session = TrainerApplication.getUserData().getCurrentLmsSessionId();
		MainMenuUiActivity menu = Robolectric.buildActivity(MainMenuUiActivity.class).setup().get();
		WebView banner = menu.findViewById(R.id.vendor_banner);
		// Idles in 100 ms steps until the banner WebView receives its URL, within a limit of 5000.
		AppHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(banner).getLastLoadedUrl() != null;
		}, 5000);
		String url = shadowOf(banner).getLastLoadedUrl();
		assertEquals(mLms.address() + LmsStandIn.REST + "GetBannerHtml?session_id=" + session + "&vendor_id=1", url);
		List<String> links = new ArrayList<>();
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(url));
		while (link.find()) {
			links.add(link.group(1));
		}
		assertEquals(2, links.size());
		// The user clicks the banner's links
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, links.get(1)));
		Intent browser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(links.get(1), browser.getDataString());
		// The first link leads to a purchase: a PurchasePlan call and no dialog left open.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, links.get(0));
		answer(() -> calls().contains("PurchasePlan") && AppHost.showingDialog() == null);

		menu.findViewById(R.id.main_facebook_button).performClick();
		Activity forum = Robolectric.buildActivity(GeneralWebViewUiActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		String forumUrl = shadowOf((WebView) forum.findViewById(R.id.activity_web_view)).getLastLoadedUrl();
		// The forum opens through the LMS's app_link_redirect with the current session and the
		// link name forum.
		assertEquals(mLms.address() + "/app_link_redirect?session_id=" + session + "&link_name=forum", forumUrl);
		assertTrue(fetch(forumUrl).contains("<h1>Forum</h1>"));

		// An unreachable banner is hidden, and the main menu stays
		shadowOf(banner).getWebViewClient().onReceivedError(banner, -2, "net::ERR_CONNECTION_REFUSED", url);
		AppHost.idleUntil(() -> true, 0);
		assertEquals(null, AppHost.showingDialog());
		assertFalse(menu.isFinishing());
		assertEquals(WebView.GONE, banner.getVisibility());
	}

	@Test
	public void createUserChecksEmailPasswordLengthAndConfirmation() {
		CreateUserUiActivity create = Robolectric.buildActivity(CreateUserUiActivity.class).setup().get();
		int name = R.string.credentials_user_name_invalid_notice;
		int length = R.string.credentials_password_too_short_notice;
		int match = R.string.credentials_password_dont_match_notice;
		// A seven-character password gets the too-short notice where a nine-character one passes;
		// passwords that differ only in case do not match; all-empty fields show no notice but
		// keep the button disabled.
		Object[][] cases = {
				// user name, password, again -> enabled, notices under the three fields (0: none)
				{ "ann@example.com", "annpass12", "annpass12", true, 0, 0, 0 },
				{ "ann.example.com", "annpass12", "annpass12", false, name, 0, 0 },
				{ "ann@example.com", "annpas1", "annpas1", false, 0, length, 0 },
				{ "ann@example.com", "annpass12", "Annpass12", false, 0, 0, match },
				{ "ann@example.com", "annpass12", "", false, 0, 0, match },
				{ "", "", "", false, 0, 0, 0 } };
		int[] notices = { R.id.register_username_invalid_text, R.id.register_password_invalid_text, R.id.register_password_verify_invalid_text };
		for (Object[] c : cases) {
			fillCreateUser(create, (String) c[0], (String) c[1], (String) c[2]);
			for (int i = 0; i < 3; i++) {
				// The expected notice IDs for the three fields are at indexes 4 to 6 of each row.
				int notice = (Integer) c[4 + i];
				assertEquals(notice == 0 ? "" : str(notice), ((TextView) create.findViewById(notices[i])).getText().toString());
			}
			// The message names the case's inputs, so a failing row can be identified.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], create.findViewById(R.id.btn_register_new_user).isEnabled());
		}
	}

	@Test
	public void refusedCredentialsShowTheirMessageAndLeaveTheStoredUserAndTheChooser() {
		addUser("hal@example.com", "halpass12");
		signIn(HostedApplication.DEVICE_ID, HostedApplication.DEVICE_ID);
		StartupUserSelectionUiActivity chooser = Robolectric.buildActivity(StartupUserSelectionUiActivity.class).setup().get();
		chooser.findViewById(R.id.btn_goto_signin).performClick();
		Intent opened = shadowOf(chooser).getNextStartedActivity();
		UserLoginUiActivity login = Robolectric.buildActivity(UserLoginUiActivity.class, opened).setup().get();
		type(login, R.id.signin_username_input, "hal@example.com");
		type(login, R.id.signin_password_input, "wrongpass");
		login.findViewById(R.id.btn_login).performClick();
		answer(() -> !mPopups.isEmpty());
		assertEquals(List.of(popup(R.string.sign_in_failed_title, R.string.sign_in_failed_credentials_body)), mPopups);
		assertEquals(HostedApplication.DEVICE_ID, TrainerApplication.getUserData().getUsername());
		assertTrue(TrainerApplication.getUserData().isDefaultCredentials());

		login.findViewById(R.id.bottom_previous_image_button).performClick();
		// Hands the login screen's back-button result to the chooser, which must not finish on it.
		shadowOf(chooser).receiveResult(opened, shadowOf(login).getResultCode(), null);
		assertFalse(chooser.isFinishing());
		EdosMainActivity start = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		answer(start::isFinishing);
		assertEquals(HostedApplication.DEVICE_ID, mLms.sessionUser(TrainerApplication.getUserData().getCurrentLmsSessionId()));
	}

	@Test
	public void lmsErrorCodesOfCredentialCallsShowTheirMessages() {
		addUser("ida@example.com", "idapass12");
		signIn("jon@example.com", "jonpass12");
		EditCredentialsUiActivity edit = Robolectric.buildActivity(EditCredentialsUiActivity.class).setup().get();
		fillCreateUser(edit, "ida@example.com", "jonpass34", "jonpass34");
		edit.findViewById(R.id.btn_register_new_user).performClick();
		answer(() -> mPopups.size() == 1);
		// The account was deleted on the LMS
		mLms.users.remove("jon@example.com");
		fillCreateUser(edit, "jon2@example.com", "jonpass34", "jonpass34");
		edit.findViewById(R.id.btn_register_new_user).performClick();
		answer(() -> mPopups.size() == 2);
		assertEquals(List.of(popup(R.string.change_creds_failed_title, R.string.change_creds_failed_message_username_taken, str(R.string.support_email)),
				popup(R.string.change_creds_failed_title, R.string.change_creds_failed_message_user_does_not_exist, str(R.string.support_email))), mPopups);
		assertFalse(edit.isFinishing());

		// No account has this e-mail, because addUser sets each user's e-mail to its name.
		ForgotCredentialsUiActivity forgot = Robolectric.buildActivity(ForgotCredentialsUiActivity.class).setup().get();
		type(forgot, R.id.reset_email_input, "nobody@example.com");
		forgot.findViewById(R.id.btn_reset).performClick();
		answer(() -> mPopups.size() == 3);
		assertEquals(popup(R.string.reset_fail_title_unknwon_email, R.string.reset_fail_message_unknwon_email, str(R.string.support_email)), mPopups.get(2));
		assertFalse(forgot.isFinishing());
	}

	@Test
	public void offlineStartOffersRetryWhichSignsIn() {
		serverDown();
		EdosMainActivity start = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
		// The network popup is left unanswered here so that its button can be pressed after the
		// server has been restored.
		AlertDialog offline = awaitPopup(R.string.sign_in_failed_network_title);
		assertFalse(start.isFinishing());
		mLms.pages.remove(LmsStandIn.REST + "Register");
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(start::isFinishing);
		assertEquals(List.of(popup(R.string.no_license_title, R.string.license_expired_some_features_will_not_work)), mPopups);
		assertEquals(HostedApplication.DEVICE_ID, mLms.sessionUser(TrainerApplication.getUserData().getCurrentLmsSessionId()));
	}

	@Test
	public void retryAfterANetworkFailureStillCreatesTheAccount() {
		signIn(HostedApplication.DEVICE_ID, HostedApplication.DEVICE_ID);
		serverDown();
		CreateUserUiActivity create = Robolectric.buildActivity(CreateUserUiActivity.class).setup().get();
		fillCreateUser(create, "kim@example.com", "kimpass12", "kimpass12");
		create.findViewById(R.id.btn_register_new_user).performClick();
		AlertDialog offline = awaitPopup(R.string.sign_in_failed_network_title);
		mLms.pages.remove(LmsStandIn.REST + "Register");
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answer(create::isFinishing);
		assertTrue(mLms.users.containsKey("kim@example.com"));
		assertEquals("kim@example.com", mLms.sessionUser(TrainerApplication.getUserData().getCurrentLmsSessionId()));
	}

	@Test
	public void aLicenceNoticeIsNotShownAgainAtTheNextStart() throws Exception {
		String[][] expiries = { { "Jan 1, 2031" }, { "Jan 1, 2031", "Feb 1, 2031" } };
		for (String[] notices : expiries) {
			EdosMainActivity start = Robolectric.buildActivity(EdosMainActivity.class).setup().get();
			answer(start::isFinishing);
			// LmsSignIn's notices of a new licence, from its worker thread
			Thread signIn = new Thread(() -> {
				for (String expiry : notices) {
					start.onLmsMessage(R.string.new_license_title, R.string.new_license_body, expiry, "EDOS");
				}
			});
			signIn.start();
			answer(() -> !signIn.isAlive());
		}
		String noLicence = popup(R.string.no_license_title, R.string.license_expired_some_features_will_not_work);
		assertEquals(List.of(noLicence, popup(R.string.new_license_title, R.string.new_license_body, "Jan 1, 2031", "EDOS"),
				noLicence, popup(R.string.new_license_title, R.string.new_license_body, "Feb 1, 2031", "EDOS")), mPopups);
	}

	/** Idles until done holds, answering each popup with its first button and noting it in mPopups. */
	private void answer(BooleanSupplier done) {
		// getShownDialogs keeps every dialog shown during the test, so only ones still showing are
		// recorded and pressed.
		boolean ended = AppHost.idleUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// ProgressDialog extends AlertDialog, so it is excluded to keep progress spinners
				// out of mPopups.
				if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
					mPopups.add(AppHost.describe(dialog));
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			// Each idle round answers the popups before testing done, so a condition that waits
			// for a popup sees it already recorded.
			return done.getAsBoolean();
		}, 20000);
		// On timeout the message lists the popups answered so far.
		assertTrue("Timed out; popups " + mPopups, ended);
	}

	/**
	 * Waits for a showing dialog whose description starts with the given title and returns it
	 * unanswered, so the test can press its button itself.
	 */
	private AlertDialog awaitPopup(int titleId) {
		assertTrue(AppHost.idleUntil(() -> AppHost.showingDialog() != null
				&& AppHost.describe(AppHost.showingDialog()).startsWith("Dialog: " + str(titleId)), 20000));
		return (AlertDialog) AppHost.showingDialog();
	}

	/** Register answers as a server that cannot be reached. */
	private void serverDown() {
		// The 503 reply with an empty body stays in place until a test removes it or
		// restoreStandIn runs.
		mLms.pages.put(LmsStandIn.REST + "Register", ex -> LmsStandIn.send(ex, 503, "text/plain", new byte[0]));
	}

	/**
	 * Returns a copy taken under the lock, so callers can read it while the app keeps adding
	 * calls.
	 */
	private List<String> calls() {
		synchronized (mLms) {
			return new ArrayList<>(mLms.calls);
		}
	}

	/**
	 * The e-mail equals the name, so the forgot-credentials flow can find the user by e-mail.
	 */
	private void addUser(String name, String password) {
		LmsStandIn.User user = new LmsStandIn.User();
		user.name = name;
		user.password = password;
		user.email = name;
		mLms.users.put(name, user);
	}

	/**
	 * Casts to the SQLite connection to reach setCredentials; isDefault marks credentials as the
	 * device's own.
	 */
	private static void store(String name, String password, boolean isDefault) {
		((VelbeTecSQLiteConnection) TrainerApplication.getUserData()).setCredentials(name, password, isDefault);
	}

	/** Signs the user in through the app's LMS connector, as the screens behind the licence check find it. */
	private void signIn(String name, String password) {
		if (!mLms.users.containsKey(name)) {
			addUser(name, password);
		}
		// Credentials are default only when the name is the device ID.
		store(name, password, HostedApplication.DEVICE_ID.equals(name));
		try {
			assertTrue(TrainerApplication.getLmsConnector().authenticateForLmsSessionId());
		} catch (Exception e) {
			// Wraps the connector's checked exceptions, so tests do not declare them and still
			// fail on any error.
			throw new AssertionError(e);
		}
	}

	/**
	 * Loads the page as the WebView would and runs the PlanktonClient calls of its script on a
	 * bridge thread, as the page does.
	 */
	private static void runPage(WebView view, String url) throws Exception {
		// The bridge object the app registered under the name PlanktonClient.
		Object bridge = shadowOf(view).getJavascriptInterface("PlanktonClient");
		List<Runnable> calls = new ArrayList<>();
		// Matches each PlanktonClient call ending in ");" whose arguments contain no closing
		// parenthesis, in the order they appear in the fetched page.
		Matcher call = Pattern.compile("PlanktonClient\\.(\\w+)\\(([^)]*)\\);").matcher(fetch(url));
		while (call.find()) {
			// Arguments are split on commas with optional following spaces; an empty argument list
			// gives zero arguments.
			String[] args = call.group(2).isEmpty() ? new String[0] : call.group(2).split(",\\s*");
			for (Method method : bridge.getClass().getMethods()) {
				// Matches by name and argument count; each matching public method adds one call,
				// so two overloads of the same arity would add two.
				if (method.getName().equals(call.group(1)) && method.getParameterCount() == args.length) {
					Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						Class<?> type = method.getParameterTypes()[i];
						// String parameters lose one leading and one trailing single quote, so 'x'
						// becomes x; boolean and int are parsed; any other type is parsed as a
						// long.
						values[i] = type == String.class ? args[i].replaceAll("^'|'$", "") : type == boolean.class ? Boolean.valueOf(args[i])
								: type == int.class ? (Object) Integer.valueOf(args[i]) : (Object) Long.valueOf(args[i]);
					}
					calls.add(() -> {
						try {
							method.invoke(bridge, values);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					});
				}
			}
		}
		// Every page used here makes exactly five bridge calls; a different count means the script
		// or the parsing changed.
		assertEquals(5, calls.size());
		// Runs all the calls in page order on one thread named JavaBridge and waits for it, so
		// they arrive off the main thread.
		Thread page = new Thread(() -> calls.forEach(Runnable::run), "JavaBridge");
		page.start();
		page.join();
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8; try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Used for both the create and the edit screens, which share these three field IDs.
	 */
	private static void fillCreateUser(Activity create, String name, String password, String again) {
		type(create, R.id.register_username_input, name);
		type(create, R.id.register_password_input, password);
		type(create, R.id.register_password_verify_input, again);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/**
	 * Builds the description that answer records for an alert, as "Dialog: title | [title, text,
	 * OK]", with args formatted into the text only.
	 */
	private static String popup(int titleId, int textId, Object... args) {
		return "Dialog: " + str(titleId) + " | [" + str(titleId) + ", " + str(textId, args) + ", OK]";
	}
}
