package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;
import com.velbetec.speechtrainer.edusoft.sqlite.MedoSQLiteConnection;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.LmsContent;

/**
 * The content catalog, from the main menu the app opens it from, just behind the
 * licence check: the device's default user signed in as the app signs it in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCatalogTest {
	/**
	 * JUnit creates a new instance for each test, so this copy is taken before the test edits the
	 * shared list.
	 */
	private final List<LmsContent.Unit> mCatalog = new ArrayList<>(AppHost.lms().content.units);
	/** What the downloader reported, as "progress id", "downloaded id", "failed id", "canceled id". */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());

	@After
	public void restoreCatalog() {
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.clear();
			AppHost.lms().content.units.addAll(mCatalog);
		}
		AppHost.lms().metadataVersion = "1";
	}

	/** Signs the device's default user in, as the launcher does on a first run. */
	static void signIn() {
		final Context app = RuntimeEnvironment.getApplication();
		String id = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		// The listener's callbacks do nothing, so any sign-in message is dropped. The device id is
		// passed twice.
		LmsSignIn signIn = new LmsSignIn(new LmsSignIn.LmsSignInListener() {
			@Override public void onFinished(LmsSignIn originator) {}
			@Override public Context getAppContext() { return app; }
			@Override public void onLmsMessage(int titleId, int messageId, Object... args) {}
			@Override public void onLmsMessage(int titleId, String message) {}
			@Override public void onLmsMessage(String title, String message) {}
		}, id, id, "", true);
		signIn.doLoginAsync();
		// Waits up to 20 s for the sign-in to finish; whether it succeeded is not checked here.
		assertTrue(AppHost.idleUntil(signIn::isFinished, 20000));
	}

	/** Opens the catalog with the main menu's command, as a user does. */
	static ContentCatalogUiActivity openCatalog(int command) {
		MainMenuUiActivity menu = Robolectric.buildActivity(MainMenuUiActivity.class).setup().get();
		menu.findViewById(command).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Builds the catalog from the intent the menu command started, so it receives the filter
		// that the command puts there.
		return Robolectric.buildActivity(ContentCatalogUiActivity.class, intent).setup().get();
	}

	/**
	 * Item ids in adapter order. Negative ids are the divider entries; for example -200 stands
	 * before Beginner units and -500 before Advanced ones.
	 */
	static List<Long> galleryIds(Activity catalog) {
		Gallery gallery = catalog.findViewById(R.id.units_list);
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			ids.add(gallery.getAdapter().getItemId(i));
		}
		return ids;
	}

	public static void select(Activity catalog, long unitId) {
		Gallery gallery = catalog.findViewById(R.id.units_list);
		// The position comes from the id list. An id not in the gallery gives indexOf -1.
		gallery.performItemClick(null, galleryIds(catalog).indexOf(unitId), unitId);
	}

	public static int image(Activity catalog, int id) {
		ImageView view = catalog.findViewById(id);
		// Compares images by the resource they were created from; 0 means the view has no
		// drawable.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static String text(Activity catalog, int id) {
		return ((TextView) catalog.findViewById(id)).getText().toString();
	}

	static boolean stored(long unitId) {
		// A unit counts as stored when its storage path is an existing directory.
		return new File(UnitMetadata.calcualteUnitStoragePath(unitId)).isDirectory();
	}

	private void listenToDownloads() {
		// The callbacks come from the downloader's threads, so they are added to the synchronized
		// list and tests poll it.
		TrainerApplication.getDownloader().addUnitDownloadStatusListener(new UnitDownloadStatusListener() {
			@Override public void onUnitDownloadProgressTick(UnitMetadata md, int done, int total) { mEvents.add("progress " + md.Id); }
			@Override public void onUnitDownloadFailed(UnitMetadata md, Exception e) { mEvents.add("failed " + md.Id); }
			@Override public void onUnitDownloadCanceled(UnitMetadata md) { mEvents.add("canceled " + md.Id); }
			@Override public void onUnitDownloaded(UnitMetadata md) { mEvents.add("downloaded " + md.Id); }
		});
	}

	@Test
	public void browseByType() {
		signIn();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_grammar);
		// Free units first behind the free divider, then by level behind each level's divider.
		assertEquals(List.of(-100L, 301L, -300L, 302L), galleryIds(catalog));

		select(catalog, 301);
		assertEquals("Present Simple", text(catalog, R.id.unit_name));
		assertEquals(R.drawable.unit_level_beginner, image(catalog, R.id.unit_level_image));
		assertEquals(R.drawable.general_download_icon_wide, image(catalog, R.id.unit_action_image_button));
		long size = LmsContent.zip(AppHost.lms().content.unit(301).folder).length;
		assertEquals(String.format("%.1f KB", size / 1000.0), text(catalog, R.id.unit_size_text));

		select(catalog, 302);
		assertEquals("Past Simple – Verbs", text(catalog, R.id.unit_name));
		assertEquals(R.drawable.unit_level_basic, image(catalog, R.id.unit_level_image));
		assertEquals(R.drawable.general_buy_icon_wide, image(catalog, R.id.unit_action_image_button));
		// A unit that is not free shows the buy action and no size.
		assertEquals("", text(catalog, R.id.unit_size_text));
	}

	@Test
	public void downloadAndStartFreeUnit() {
		signIn();
		listenToDownloads();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_listening);
		select(catalog, 201);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		// Not on Wi-Fi, but a unit up to 1 MiB downloads without asking.
		assertNull(AppHost.showingDialog());
		assertTrue(AppHost.idleUntil(() -> mEvents.contains("downloaded 201"), 20000));
		// The result is ignored; the 300 ms idle only lets trailing callbacks arrive before the
		// checks below.
		AppHost.idleUntil(() -> false, 300);
		assertTrue(stored(201));
		// Progress events can repeat. The LinkedHashSet drops repeats but keeps first-seen order,
		// so progress must come before downloaded.
		assertEquals(List.of("progress 201", "downloaded 201"), new ArrayList<>(new LinkedHashSet<>(mEvents)));
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.unit_overall_score_layout).getVisibility());
		assertEquals(R.drawable.general_play_icon_wide, image(catalog, R.id.unit_action_image_button));

		// Play starts the unit's flow: Listen, then Quiz, then Review.
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		Intent listen = shadowOf(catalog).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.ui.ListenUiActivity", listen.getComponent().getClassName());
		assertEquals(201L, listen.getLongExtra("KEY_UNIT_ID", -1));
		// The rest of the flow travels as a nested intent in the FLOW_NEXT extra of the screen
		// started before it.
		Intent quiz = listen.getParcelableExtra("FLOW_NEXT");
		assertEquals("com.velbetec.speechtrainer.ui.ListenQuizUiActivity", quiz.getComponent().getClassName());
	}

	@Test
	public void unitListSyncAndPosters() throws Exception {
		signIn();
		assertEquals("1", TrainerApplication.getUnitsDataStorage().getCurrentMetadataVersion());
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_listening);
		select(catalog, 201);
		File poster = new File(UnitMetadata.getUnitsMetadataFolderPath(), "poster_201.jpg");
		assertTrue(AppHost.idleUntil(poster::isFile, 10000));
		// The poster is stored under the unit's id and must be byte-for-byte the unit folder's
		// image.
		assertArrayEquals(Files.readAllBytes(new File(LmsContent.UNITS, "201/dialog.jpg").toPath()), Files.readAllBytes(poster.toPath()));
		assertTrue(AppHost.idleUntil(() -> image(catalog, R.id.unit_image) != R.drawable.unit_missing_image, 5000));

		// A new list on the server: the next sign-in replaces the stored one.
		File folder = new File(LmsContent.UNITS, "201");
		// Replaces the list with seven listening units that share one folder. Unit 217 names a
		// poster the folder lacks, which the 404 check below relies on.
		synchronized (AppHost.lms().content) {
			List<LmsContent.Unit> units = AppHost.lms().content.units;
			units.clear();
			units.add(new LmsContent.Unit(211, "Free Advanced", "Listening", "Advanced", true, 1, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(212, "Free Beginner 2", "Listening", "Beginner", true, 2, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(213, "Free Beginner 1", "Listening", "Beginner", true, 1, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(214, "Intermediate", "Listening", "Intermediate", false, 1, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(215, "Beginner 3", "Listening", "Beginner", false, 3, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(216, "Beginner 2", "Listening", "Beginner", false, 2, folder, "dialog.jpg"));
			units.add(new LmsContent.Unit(217, "Advanced", "Listening", "Advanced", false, 1, folder, "missing.jpg"));
		}
		// Raising the version is what makes the next sign-in fetch and store the new list. Unit
		// 201 then disappears from the stored metadata.
		AppHost.lms().metadataVersion = "2";
		signIn();
		assertEquals("2", TrainerApplication.getUnitsDataStorage().getCurrentMetadataVersion());
		assertNull(UnitsProvider.getInstance().getUnitMetadata(201));
		int lists = lmsCalls("UnitsMetadataList");
		signIn();
		// A third sign-in at the same version does not fetch the list again.
		assertEquals(lists, lmsCalls("UnitsMetadataList"));

		// A poster the server does not have (404) is not stored as the poster.
		CountDownLatch asked = new CountDownLatch(1);
		HttpHandler missing = AppHost.lms().pages.get(LmsContent.posterPath(217));
		AppHost.lms().pages.put(LmsContent.posterPath(217), exchange -> { missing.handle(exchange); asked.countDown(); });
		ContentCatalogUiActivity renewed = openCatalog(R.id.main_command_listening);
		// Free units come first, ordered by level and then by sort value: 213 and 212 are Beginner
		// with sort values 1 and 2, then 211 is Advanced. The other units follow under level
		// dividers, each group ordered by sort value: 216 then 215.
		assertEquals(List.of(-100L, 213L, 212L, 211L, -200L, 216L, 215L, -400L, 214L, -500L, 217L), galleryIds(renewed));
		select(renewed, 217);
		assertTrue(AppHost.idleUntil(() -> asked.getCount() == 0, 10000));
		// Gives the app time to write a file, if it were going to, before the check below.
		AppHost.idleUntil(() -> false, 500);
		assertFalse(new File(UnitMetadata.getUnitsMetadataFolderPath(), "poster_217.jpg").exists());
	}

	static int lmsCalls(String method) {
		synchronized (AppHost.lms()) {
			return Collections.frequency(AppHost.lms().calls, method);
		}
	}

	@Test
	public void cancelDownload() {
		signIn();
		listenToDownloads();
		CountDownLatch release = new CountDownLatch(1);
		HttpHandler zip = AppHost.lms().pages.get(LmsContent.zipPath(301));
		AppHost.lms().pages.put(LmsContent.zipPath(301), exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			zip.handle(exchange);
		});
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_grammar);
		select(catalog, 301);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		// While the request is held, the unit shows the pause action and the pending text.
		assertEquals(R.drawable.general_pause_icon_wide, image(catalog, R.id.unit_action_image_button));
		assertEquals("Pending...", text(catalog, R.id.progress_text));

		catalog.findViewById(R.id.unit_action_image_button).performClick();
		// Releasing the latch lets the held server thread answer. The download was already
		// cancelled, so it must end in a canceled event and leave nothing stored.
		release.countDown();
		assertTrue(AppHost.idleUntil(() -> mEvents.contains("canceled 301"), 10000));
		AppHost.idleUntil(() -> false, 300);
		assertFalse(mEvents.contains("downloaded 301"));
		assertFalse(stored(301));
		assertEquals(R.drawable.general_download_icon_wide, image(catalog, R.id.unit_action_image_button));
		assertEquals(View.INVISIBLE, catalog.findViewById(R.id.download_progress_bar).getVisibility());
	}

	@Test
	public void cellularConfirmAboveOneMiB() throws Exception {
		File big = Files.createTempDirectory("unit").toFile();
		// 1100 KiB of seeded random bytes, which barely compress, put the unit above 1 MiB
		// (1,126,400 against 1,048,576 bytes). The confirm dialog then states about 1.1 MB.
		byte[] noise = new byte[1100 * 1024];
		new java.util.Random(6).nextBytes(noise);
		big.deleteOnExit();
		Files.write(new File(big, "noise.bin").toPath(), noise);
		new File(big, "noise.bin").deleteOnExit();
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.add(new LmsContent.Unit(203, "Big", "Listening", "Beginner", true, 2, big, "noise.bin"));
		}
		signIn();
		listenToDownloads();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_listening);
		select(catalog, 203);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		AlertDialog confirm = (AlertDialog) AppHost.showingDialog();
		assertTrue(AppHost.describe(confirm), AppHost.describe(confirm).contains("This unit must be downloaded (1.1 MB)"));
		// Declining the dialog must leave no download running.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idleUntil(() -> false, 100);
		assertFalse(UnitsProvider.getInstance().isUnitDownloading(203));

		// On Wi-Fi it downloads without asking.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// A network id together with the COMPLETED state makes the Wi-Fi connection look
		// established, so the same click no longer asks.
		shadowOf(wifi).setNetworkId(1);
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) catalog.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		assertNull(AppHost.showingDialog());
		assertTrue(AppHost.idleUntil(() -> mEvents.contains("downloaded 203"), 20000));
	}

	@Test
	public void downloadAllFreeUnits() {
		signIn();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_idioms);
		// The menu command for downloading every free unit; it asks first, and the positive button
		// of its dialog confirms.
		shadowOf(catalog).clickMenuItem(3);
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// All types' free units; the units that are not free are not licensed (licence refused).
		assertTrue(AppHost.idleUntil(() -> stored(101) && stored(201) && stored(301) && stored(401), 20000));
		AppHost.idleUntil(() -> false, 300);
		// After a further idle, none of the units that are not free may have been stored.
		assertFalse(stored(102) || stored(202) || stored(302) || stored(402));

		// A stored unit starts its type's flow: for an idiom, Listen then the explanation.
		select(catalog, 401);
		// Unit 401 was stored by the download-all run, so its action now starts the idiom flow
		// instead of a download.
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		Intent listen = shadowOf(catalog).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.ui.ListenUiActivity", listen.getComponent().getClassName());
		Intent explanation = listen.getParcelableExtra("FLOW_NEXT");
		assertEquals("com.velbetec.speechtrainer.edusoft.ui.IdiomExplanationUiActivity", explanation.getComponent().getClassName());
	}

	@Test
	public void deleteKeepsScoresAndWelcome() {
		signIn();
		listenToDownloads();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_idioms);
		select(catalog, 401);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		assertTrue(AppHost.idleUntil(() -> mEvents.contains("downloaded 401"), 20000));
		// Records an idiom session score for the downloaded unit before it is deleted.
		UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(401);
		((MedoSQLiteConnection) TrainerApplication.getSessionsScoresStorage()).addIdiomSessionScore(md);

		select(catalog, 401);
		// The delete command for the selected unit. The unit's folder goes, but the score recorded
		// above must still read 3.
		shadowOf(catalog).clickMenuItem(1);
		assertTrue(AppHost.idleUntil(() -> !stored(401), 5000));
		AppHost.idleUntil(() -> false, 200);
		assertEquals(R.drawable.general_download_icon_wide, image(catalog, R.id.unit_action_image_button));
		assertEquals(3f, TrainerApplication.getSessionsScoresStorage().getUnitOverallScore(md).getUnitScore(), 0f);

		// The Welcome unit is never deleted.
		ContentCatalogUiActivity speaking = Robolectric.buildActivity(ContentCatalogUiActivity.class,
				new Intent(catalog, ContentCatalogUiActivity.class).putExtra("filter_type", "Speaking")).setup().get();
		// Unit id 0 is Welcome. The same delete command on it must leave its folder in place.
		select(speaking, 0);
		shadowOf(speaking).clickMenuItem(1);
		AppHost.idleUntil(() -> false, 300);
		assertTrue(stored(0));
	}

	@Test
	public void refreshFromServer() {
		signIn();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_listening);
		String session = TrainerApplication.getUserData().getCurrentLmsSessionId();
		int authentications = lmsCalls("Authenticate");
		int lists = lmsCalls("UnitsMetadataList");
		shadowOf(catalog).clickMenuItem(2);
		// The refresh is done when no dialog is showing, the licence has been asked for, and a new
		// list has been fetched.
		assertTrue(AppHost.idleUntil(() -> AppHost.showingDialog() == null && lmsCalls("UserLicense") > 0
				&& lmsCalls("UnitsMetadataList") > lists, 10000));
		// Refresh signs in once more, so there is exactly one more Authenticate and the session id
		// changes.
		assertEquals(authentications + 1, lmsCalls("Authenticate"));
		assertNotEquals(session, TrainerApplication.getUserData().getCurrentLmsSessionId());
		assertEquals("1", TrainerApplication.getUnitsDataStorage().getCurrentMetadataVersion());
		assertEquals(List.of(-100L, 201L, -400L, 202L), galleryIds(catalog));
	}

	@Test
	public void buyHandsOnToPlans() {
		signIn();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_listening);
		select(catalog, 202);
		int plans = lmsCalls("PurchasePlan");
		// Unit 202 is not free, so its action asks the LMS for purchase plans and starts no
		// download.
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		assertTrue(AppHost.idleUntil(() -> lmsCalls("PurchasePlan") > plans, 10000));
		assertFalse(UnitsProvider.getInstance().isUnitDownloading(202));
	}

	@Test
	public void unitNoLongerFreeIsRefused() {
		signIn();
		listenToDownloads();
		ContentCatalogUiActivity catalog = openCatalog(R.id.main_command_idioms);
		// The server's list changed after the app read it: 401 is no longer free.
		synchronized (AppHost.lms().content) {
			LmsContent.Unit free = AppHost.lms().content.unit(401);
			// Swaps in a copy of 401 that is not free and keeps every other field. The app's
			// stored list still shows 401 as free, so only the download request meets the refusal.
			AppHost.lms().content.units.set(AppHost.lms().content.units.indexOf(free), new LmsContent.Unit(401, free.name,
					free.type, free.level, false, free.sortValue, free.folder, free.poster));
		}
		select(catalog, 401);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		assertTrue(AppHost.idleUntil(() -> AppHost.showingDialog() != null, 5000));
		assertTrue(AppHost.describe(AppHost.showingDialog()).contains("Your license does not include this unit."));
		assertFalse(stored(401));
		// The refused unit can be asked for again.
		assertTrue(AppHost.idleUntil(() -> !UnitsProvider.getInstance().isUnitDownloading(401), 2000));
		assertEquals(R.drawable.general_download_icon_wide, image(catalog, R.id.unit_action_image_button));
	}

	/** Opens the speaking catalog with the main menu's command, through the speaking main screen (its no-licence notice answered). */
	public static ContentCatalogUiActivity openSpeakingCatalog() {
		MainMenuUiActivity menu = Robolectric.buildActivity(MainMenuUiActivity.class).setup().get();
		menu.findViewById(R.id.main_command_speaking).performClick();
		// The speaking main screen is built from the intent the menu command started.
		EdosSPMainActivity spMain = Robolectric.buildActivity(EdosSPMainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Intent[] next = { null };
		// On each poll, any AlertDialog, such as the no-licence notice, is answered with its
		// positive button. The wait ends once the speaking screen starts the catalog.
		assertTrue(AppHost.idleUntil(() -> {
			if (AppHost.showingDialog() instanceof AlertDialog) {
				((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			next[0] = shadowOf(spMain).getNextStartedActivity();
			return next[0] != null;
		}, 20000));
		return Robolectric.buildActivity(ContentCatalogUiActivity.class, next[0]).setup().get();
	}

	@Test
	public void speakingCatalogListsWelcome() {
		signIn();
		ContentCatalogUiActivity catalog = openSpeakingCatalog();
		// Welcome (id 0) comes ahead of the free divider.
		assertEquals(List.of(0L, -100L, 101L, -300L, 102L), galleryIds(catalog));
		select(catalog, 0);
		assertEquals("Welcome", text(catalog, R.id.unit_name));
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		Intent welcome = shadowOf(catalog).getNextStartedActivity();
		assertEquals("com.velbetec.speechtrainer.ui.InitialSetupUiActivity", welcome.getComponent().getClassName());
		// The Welcome flow opens the setup screen with the speaking top icon passed as an extra.
		assertEquals(R.drawable.sp_top_icon, welcome.getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", 0));
	}

	@Test
	public void openedBeforeInitialisationEnds() {
		ContentCatalogUiActivity catalog;
		// As when the system restores this screen into a new process: the initializer is still at
		// work (held here at its downloads step, Downloader.resumeDownloads being synchronized).
		synchronized (TrainerApplication.getDownloader()) {
			// Holding the downloader's monitor blocks the initializer at its synchronized resume
			// step, so initialization cannot complete while the catalog opens.
			assertFalse(TrainerApplication.getIniter().isInitializationDone());
			catalog = Robolectric.buildActivity(ContentCatalogUiActivity.class,
					new Intent().putExtra("filter_type", "Listening")).setup().get();
			// Until initialization ends, the catalog shows this placeholder in place of a unit
			// name.
			assertEquals("Downloading...", text(catalog, R.id.unit_name));
		}
		assertTrue(AppHost.idleUntil(() -> TrainerApplication.getIniter().isInitializationDone(), 10000));
		// Moves the main looper's clock ahead one second, so that delayed posts, such as the
		// catalog's refresh after initialization, run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals("Downloading...", text(catalog, R.id.unit_name));
	}
}
