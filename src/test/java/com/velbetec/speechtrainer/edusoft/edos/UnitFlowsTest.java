package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
 * Listening, grammar and idiom units (jobs 24-26), each started with the catalog's play action on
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

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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
		return com.velbetec.speechtrainer.unit.UnitsProvider.getInstance().getUnitMetadata(id);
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
		assertNotNull(top().findViewById(R.id.video_view).getBackground());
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
		// At the end the line hides and Next is pressed after 5 s.
		assertEquals(10, progress());
		assertEquals("(hidden)", subtitle());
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
		// Saved once: turning the screen does not save it again.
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
		idle(MEDIA_MS - 2000);
		idle(5000);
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
}
