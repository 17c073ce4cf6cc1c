package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.speechtrainer.MySounds;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.ui.ExplanationUiActivity;
import com.velbetec.speechtrainer.edusoft.ui.GrammarReviewUiActivity;
import com.velbetec.speechtrainer.edusoft.ui.IdiomExplanationUiActivity;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;
import com.velbetec.speechtrainer.ui.ListenQuizUiActivity;
import com.velbetec.speechtrainer.ui.ListenReviewUiActivity;
import com.velbetec.speechtrainer.ui.ListenUiActivity;
import com.velbetec.speechtrainer.ui.helpers.ScoreUtilities;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.LmsContent;

/**
 * Listening, grammar and idiom units, each started with the catalog's play action on
 * the stored sample unit and followed through its screens with their own buttons. The device's
 * part, playing the media, is Robolectric's MediaPlayer (every medium lasts 10 s) and VideoView,
 * which a test drives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitFlowsTest {
	private static final int MEDIA_MS = 10000;
	/** The screens as the system stacks them, the top first; each was started for a result by the one below. */
	private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
	private final Deque<Intent> mRequests = new ArrayDeque<>();
	/** The media players the app made. */
	private final List<MediaPlayer> mPlayers = new ArrayList<>();
	private final List<LmsContent.Unit> mCatalog = new ArrayList<>();
	private int mReportsBefore;

	@Before
	public void device() {
		mCatalog.addAll(AppHost.lms().content.units);
		mReportsBefore = AppHost.lms().content.reports.size();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		soundsPlayed().clear();
	}

	@After
	public void restoreCatalog() {
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.clear();
			AppHost.lms().content.units.addAll(mCatalog);
		}
	}

	private Activity top() {
		return mScreens.peek().get();
	}

	/** Signs in, opens the catalog from the main menu, downloads the unit there and presses play on it. */
	private ContentCatalogUiActivity play(int command, long unitId) {
		ContentCatalogTest.signIn();
		mScreens.push(Robolectric.buildActivity(MainMenuUiActivity.class).setup());
		top().findViewById(command).performClick();
		next();
		ContentCatalogUiActivity catalog = (ContentCatalogUiActivity) top();
		ContentCatalogTest.select(catalog, unitId);
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		assertTrue(AppHost.idleUntil(() -> ContentCatalogTest.image(catalog, R.id.unit_action_image_button) == R.drawable.general_play_icon_wide, 20000));
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		next();
		return catalog;
	}

	/** Starts the screen the top one started for a result, as the system does. */
	private void next() {
		ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + AppHost.describe(top()), started);
		assertEquals(1, started.requestCode);
		Class<? extends Activity> screen;
		try {
			screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> below = mScreens.peek().pause();
		mScreens.push(Robolectric.buildActivity(screen, started.intent).setup());
		below.stop();
		mRequests.push(started.intent);
	}

	/** The top screen finished: the screens below get its result until one stays, which comes back. */
	private void back() {
		assertTrue(top().isFinishing());
		while (top().isFinishing()) {
			ActivityController<? extends Activity> done = mScreens.pop().pause();
			shadowOf(top()).receiveResult(mRequests.pop(), shadowOf(done.get()).getResultCode(), null);
			if (!top().isFinishing()) {
				mScreens.peek().restart().resume();
			}
			done.stop().destroy();
		}
	}

	private void press(int button) {
		top().findViewById(button).performClick();
	}

	/** The device's Back key. */
	private void pressBack() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Lets time pass on the main looper, 10 ms at a time, so what runs meanwhile can post for later. */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		for (long done = 0; done < ms; done += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
		}
	}

	private String subtitle() {
		TextView line = top().findViewById(R.id.server_sentence);
		return line.getVisibility() == View.VISIBLE ? line.getText().toString() : "(hidden)";
	}

	private int progress() {
		return ((ProgressBar) top().findViewById(R.id.video_progress_bar)).getProgress();
	}

	/** The quiz's question and answers, in the order shown. */
	private List<String> quiz() {
		List<String> texts = new ArrayList<>();
		texts.add(((TextView) top().findViewById(R.id.question_text_view)).getText().toString());
		ViewGroup answers = top().findViewById(R.id.answers_layout);
		for (int i = 0; i < answers.getChildCount(); i++) {
			texts.add(((TextView) answers.getChildAt(i).findViewById(R.id.answer_text_view)).getText().toString());
		}
		return texts;
	}

	/** Presses the answer with this text and gives the mark it shows. */
	private int answer(String text) {
		View answer = ((ViewGroup) top().findViewById(R.id.answers_layout)).getChildAt(quiz().indexOf(text) - 1);
		ImageView background = answer.findViewById(R.id.answer_background_image);
		background.performClick();
		return background.getDrawable() == null ? 0 : shadowOf(background.getDrawable()).getCreatedFromResId();
	}

	private static List<?> soundsPlayed() {
		SoundPool pool = ReflectionHelpers.getField(MySounds.getInstance(), "mPool");
		return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
	}

	/** The progress reports the LMS received in this test, without their times. */
	private List<String> reports() {
		List<String> reports = new ArrayList<>();
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.reports.subList(mReportsBefore, AppHost.lms().content.reports.size()).forEach(report -> reports.add(report.json.replaceAll(",\"timestamp\":\\d+", "")));
		}
		return reports;
	}

	private static UnitMetadata unit(long id) {
		return UnitsProvider.getInstance().getUnitMetadata(id);
	}

	private static String fetch(Uri uri) throws Exception {
		try (InputStream in = new URL(uri.toString()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's part for a video: prepares the medium the VideoView was given, plays it to its end. */
	private void playVideo(List<String> subtitlesEachSecond) {
		VideoView view = top().findViewById(R.id.video_view);
		ShadowVideoView video = shadowOf(view);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(view.getContext(), Uri.parse(video.getVideoURIString()));
			player.prepare();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		video.getOnPreparedListener().onPrepared(player);
		assertTrue(view.isPlaying());
		for (String line : subtitlesEachSecond) {
			assertEquals(line, subtitle());
			idle(1000);
		}
		video.getOnCompletionListener().onCompletion(player);
	}

	@Test
	public void listeningUnit() throws Exception {
		ContentCatalogUiActivity catalog = play(R.id.main_command_listening, 201);
		// The encrypted dialog plays from the local file server, with the dialog's image.
		Uri audio = shadowOf(mPlayers.get(0)).getSourceUri();
		assertEquals("http", audio.getScheme());
		assertTrue(audio.getPath(), audio.getPath().endsWith("/units/201/dialog.mp3"));
		assertEquals("placeholder audio: phone call\n", fetch(audio));
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(mPlayers.get(0)).getTheAudioStreamType());
		assertTrue(top().findViewById(R.id.video_view).getBackground() instanceof BitmapDrawable);
		// Subtitles at 0, 2.5, 5 and 7.5 s; the bar fills one step a second.
		List<String> lines = new ArrayList<>();
		List<Integer> steps = new ArrayList<>();
		for (int s = 0; s < 10; s++) {
			lines.add(subtitle());
			steps.add(progress());
			idle(1000);
		}
		assertEquals(List.of("Hello, this is Anna. Can I speak to Tom?", "Hello, this is Anna. Can I speak to Tom?",
				"Hello, this is Anna. Can I speak to Tom?", "Sorry, Tom is out. Can I take a message?",
				"Sorry, Tom is out. Can I take a message?", "Yes, please ask him to call me back tonight.",
				"Yes, please ask him to call me back tonight.", "Yes, please ask him to call me back tonight.",
				"Sure. Goodbye!", "Sure. Goodbye!"), lines);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), steps);
		// At the end the line hides, Next flashes and is pressed after 5 s.
		assertEquals(10, progress());
		assertEquals("(hidden)", subtitle());
		assertNotNull(((ImageView) top().findViewById(R.id.bottom_next_image_button)).getColorFilter());
		idle(4900);
		assertNull(shadowOf(top()).peekNextStartedActivityForResult());
		idle(100);
		next();

		assertEquals(ListenQuizUiActivity.class, top().getClass());
		List<String> first = quiz();
		assertEquals("Who does Anna want to speak to?", first.get(0));
		assertEquals(Set.of("Tom", "Anna", "The manager"), new HashSet<>(first.subList(1, 4)));
		assertEquals(R.drawable.quiz_correct_answer, answer("Tom"));
		assertEquals(1, soundsPlayed().size());
		idle(1900);
		assertEquals("When should Tom call back?", quiz().get(0));
		assertEquals(R.drawable.quiz_incorrect_answer, answer("Next week"));
		assertEquals(2, soundsPlayed().size());
		idle(2400);
		next();

		assertEquals(ListenReviewUiActivity.class, top().getClass());
		assertEquals(List.of("Listening", "Your score: 1/2", "Good, but you can do better.", "Try again"), AppHost.texts(top().getWindow().getDecorView()));
		assertTrue(AppHost.idleUntil(() -> !reports().isEmpty(), 10000));
		assertEquals(List.of("[{\"unit_id\":201,\"questions_answered\":2,\"correct_answers\":1}]"), reports());
		// Saved once: turning the screen, even twice, does not save it again.
		mScreens.peek().recreate();
		mScreens.peek().recreate();
		AppHost.idleUntil(() -> false, 300);
		assertEquals(1, TrainerApplication.getSessionsScoresStorage().getUnreportedGrades("Listening", 0).size());

		// Previous goes back to the catalog, which shows the score saved: 1/2 is medium.
		press(R.id.bottom_previous_image_button);
		back();
		assertEquals(catalog, top());
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.unit_score_image).getVisibility());
		assertEquals(R.drawable.unit_average_score_med, ContentCatalogTest.image(catalog, R.id.unit_score_image));
	}

	@Test
	public void grammarUnit() throws Exception {
		ContentCatalogUiActivity catalog = play(R.id.main_command_grammar, 301);
		// The plain video plays from its file, its start snapshot behind it.
		File folder = new File(unit(301).getStoragePath());
		assertEquals(Uri.fromFile(new File(folder, "lesson.mp4")).toString(), shadowOf((VideoView) top().findViewById(R.id.video_view)).getVideoURIString());
		assertEquals(List.of("Grammar"), AppHost.texts(top().getWindow().getDecorView()));
		playVideo(List.of("I work in a bank.", "I work in a bank.", "She works in a school.", "She works in a school.",
				"They do not work on Sundays.", "They do not work on Sundays."));
		press(R.id.bottom_next_image_button);
		next();

		// The explanation page, from the unit's storage; Previous goes back to Listen, which plays again.
		assertEquals(ExplanationUiActivity.class, top().getClass());
		WebView page = top().findViewById(R.id.explanation_view);
		File explanation = new File(folder, "Explanation.htm");
		assertEquals(Uri.fromFile(explanation).toString(), shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(explanation.toPath())).contains("Present Simple"));
		press(R.id.bottom_previous_image_button);
		back();
		assertEquals(ListenUiActivity.class, top().getClass());
		playVideo(List.of("I work in a bank."));
		press(R.id.bottom_next_image_button);
		next();
		press(R.id.bottom_next_image_button);
		next();

		assertEquals(ListenQuizUiActivity.class, top().getClass());
		assertEquals("Which sentence is correct?", quiz().get(0));
		assertEquals(R.drawable.quiz_correct_answer, answer("He works every day."));
		idle(1900);
		assertEquals(R.drawable.quiz_correct_answer, answer("drinks"));
		idle(1900);
		next();

		assertEquals(GrammarReviewUiActivity.class, top().getClass());
		assertEquals(List.of("Grammar", "Your score: 2/2", "Congratulations!", "Try again"), AppHost.texts(top().getWindow().getDecorView()));
		assertTrue(AppHost.idleUntil(() -> !reports().isEmpty(), 10000));
		assertEquals(List.of("[{\"unit_id\":301,\"questions_answered\":2,\"correct_answers\":2}]"), reports());
		press(R.id.bottom_previous_image_button);
		back();
		assertEquals(catalog, top());
		assertEquals(R.drawable.unit_average_score_high, ContentCatalogTest.image(catalog, R.id.unit_score_image));
		assertEquals(View.INVISIBLE, catalog.findViewById(R.id.unit_covered_image).getVisibility());
	}

	@Test
	public void idiomUnit() throws Exception {
		ContentCatalogUiActivity catalog = play(R.id.main_command_idioms, 401);
		assertEquals(Uri.fromFile(new File(unit(401).getStoragePath(), "idiom.mp3")), shadowOf(mPlayers.get(0)).getSourceUri());
		assertEquals(List.of("Idioms", "Nobody was talking at the party."), AppHost.texts(top().getWindow().getDecorView()));
		idle(2000);
		assertEquals("So I told a joke to break the ice.", subtitle());
		idle(MEDIA_MS - 2000 + 5000);
		next();

		// Previous only; each time it shows, a session is saved and reported.
		assertEquals(IdiomExplanationUiActivity.class, top().getClass());
		assertNull(top().findViewById(R.id.bottom_next_image_button));
		assertEquals(Uri.fromFile(new File(unit(401).getStoragePath(), "Explanation.htm")).toString(),
				shadowOf((WebView) top().findViewById(R.id.explanation_view)).getLastLoadedUrl());
		assertTrue(AppHost.idleUntil(() -> reports().size() == 1, 10000));
		assertEquals("[{\"unit_id\":401}]", reports().get(0));
		mScreens.peek().pause().resume();
		assertTrue(AppHost.idleUntil(() -> reports().size() == 2, 10000));
		press(R.id.bottom_previous_image_button);
		back();
		assertEquals(catalog, top());
		assertEquals(R.drawable.coverage_h_8_8, ContentCatalogTest.image(catalog, R.id.unit_covered_image));
		assertEquals(View.INVISIBLE, catalog.findViewById(R.id.unit_score_image).getVisibility());
	}

	@Test
	public void resultCodesUnwind() {
		ContentCatalogUiActivity catalog = play(R.id.main_command_listening, 201);
		press(R.id.bottom_next_image_button);
		next();
		// The quiz has no Previous: Back does nothing there.
		assertNull(top().findViewById(R.id.bottom_previous_image_button));
		pressBack();
		assertFalse(top().isFinishing());
		// Next skips a question as wrong, without a sound.
		press(R.id.bottom_next_image_button);
		idle(100);
		press(R.id.bottom_next_image_button);
		idle(100);
		next();
		assertEquals(List.of("Listening", "Your score: 0/2", "Try again!", "Try again"), AppHost.texts(top().getWindow().getDecorView()));
		assertTrue(soundsPlayed().isEmpty());

		// Retry: back past the quiz to Listen, which plays the dialog again from its start.
		press(R.id.retry_unit_image_button);
		back();
		assertEquals(ListenUiActivity.class, top().getClass());
		assertEquals(2, mPlayers.size());
		idle(0);
		assertEquals("Hello, this is Anna. Can I speak to Tom?", subtitle());
		// Back, as Previous, on Listen goes back to the catalog.
		pressBack();
		back();
		assertEquals(catalog, top());

		// Home, from anywhere in the flow, goes back to the main menu.
		catalog.findViewById(R.id.unit_action_image_button).performClick();
		next();
		press(R.id.bottom_next_image_button);
		next();
		press(R.id.back_to_main_menu_image_button);
		back();
		assertEquals(MainMenuUiActivity.class, top().getClass());
		assertTrue(catalog.isFinishing());
	}

	@Test
	public void quizShufflesAndKeepsTheRightAnswer() {
		play(R.id.main_command_listening, 201);
		press(R.id.bottom_next_image_button);
		next();
		// The quiz starts again each time it shows; the first answer of Quiz.xml is the right one wherever it lands.
		Set<List<String>> orders = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			mScreens.peek().pause().resume();
			orders.add(quiz());
			assertEquals(R.drawable.quiz_correct_answer, answer("Tom"));
		}
		assertTrue(orders.size() > 1);
		mScreens.peek().pause().resume();
		assertEquals(R.drawable.quiz_incorrect_answer, answer("Anna"));
		idle(2400);
		assertEquals("When should Tom call back?", quiz().get(0));
	}

	@Test
	public void listeningScoreBands() {
		// Right answers scaled to 0..5, rounded up: 0-2 try again, 3-4 can do better, 5 congratulations.
		assertEquals(0, ScoreUtilities.getListeningScore(0, 2));
		assertEquals(2, ScoreUtilities.getListeningScore(1, 3));
		assertEquals(3, ScoreUtilities.getListeningScore(1, 2));
		assertEquals(4, ScoreUtilities.getListeningScore(2, 3));
		assertEquals(5, ScoreUtilities.getListeningScore(3, 3));
		assertEquals(0, ScoreUtilities.getListeningScore(1, 0));
	}

	@Test
	public void subtitlesTimer() {
		long unitId = 999;
		StringsManager.getInstance().onStringResourceAvailable(unitId, 1, "one");
		StringsManager.getInstance().onStringResourceAvailable(unitId, 2, "two");
		StringsManager.getInstance().onStringResourceAvailable(unitId, 3, "three");
		TextView line = new TextView(RuntimeEnvironment.getApplication());
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal);
		boolean[] valid = { true };
		// A first line in the first second shows at once, the others at their times; the bar has a step a second.
		SubtitlesTimer.showSubtitles(new Handler(Looper.getMainLooper()), unitId, new Subtitle[] {
				new Subtitle(1, 1, 400), new Subtitle(2, 2, 1500), new Subtitle(3, 1, 2200) }, line, bar, 2500, () -> valid[0]);
		assertEquals("one", line.getText().toString());
		assertEquals(3, bar.getMax());
		idle(1499);
		assertEquals(List.of("one", 1), List.of(line.getText().toString(), bar.getProgress()));
		idle(1);
		assertEquals(List.of("two", 1), List.of(line.getText().toString(), bar.getProgress()));
		idle(500);
		assertEquals(2, bar.getProgress());
		// Once the owner is no longer valid (playback stopped), nothing more changes.
		valid[0] = false;
		idle(1000);
		assertEquals(List.of("two", 2), List.of(line.getText().toString(), bar.getProgress()));

		// A first line later than the first second waits for its time.
		valid[0] = true;
		line.setText("");
		SubtitlesTimer.showSubtitles(new Handler(Looper.getMainLooper()), unitId, new Subtitle[] { new Subtitle(1, 1, 1200) }, line, null, 2500, () -> valid[0]);
		assertEquals("", line.getText().toString());
		idle(1200);
		assertEquals("one", line.getText().toString());
	}

	@Test
	public void dialogWithoutSubtitlesKeepsItsLineHidden() throws Exception {
		File folder = Files.createTempDirectory("unit").toFile();
		for (File file : new File(LmsContent.UNITS, "201").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		Files.writeString(new File(folder, "Listen.xml").toPath(), "<Listen audio=\"dialog.mp3\" image=\"dialog.jpg\"/>");
		synchronized (AppHost.lms().content) {
			AppHost.lms().content.units.add(new LmsContent.Unit(203, "No Subtitles", "Listening", "Beginner", true, 2, folder, "dialog.jpg"));
		}
		play(R.id.main_command_listening, 203);
		assertTrue(shadowOf(mPlayers.get(0)).isReallyPlaying());
		assertEquals("(hidden)", subtitle());
		idle(MEDIA_MS + 5000);
		next();
		assertEquals(ListenQuizUiActivity.class, top().getClass());
	}
}
