/*
 * Checks three simple screens: the help screen with its help and about web pages, the popup that
 * plays the welcome video, and the demo screen. Each activity is built with Robolectric from an
 * intent like the one the app sends, or from the one the main menu actually started. The tests
 * then check loaded URLs, layout heights, backgrounds and the result code each screen finishes
 * with.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.velbetec.speechtrainer.main.MainMenuUiActivity;
import com.velbetec.speechtrainer.ui.DemoScreenUiActivity;
import com.velbetec.speechtrainer.ui.HelpUiActivity;
import com.velbetec.speechtrainer.ui.PopupVideoUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The help pages, the welcome video popup and the demo screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The help screen switches tabs by setting one page's height to MATCH_PARENT and the other's
	 * to 0, so the layout height shows which page is visible.
	 */
	private static int height(Activity activity, int viewId) {
		return activity.findViewById(viewId).getLayoutParams().height;
	}

	@Test
	public void helpShowsTheHelpAndAboutPages() throws Exception {
		AppHost.lms();
		MainMenuUiActivity menu = MainMenuTest.openMenu();
		menu.findViewById(R.id.info_image_button).performClick();
		HelpUiActivity help = Robolectric.buildActivity(HelpUiActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The title text is looked for among all the texts under the window's decor view.
		assertTrue(AppHost.texts(help.getWindow().getDecorView()).contains(help.getString(R.string.inforamtion_title)));
		WebView helpPage = help.findViewById(R.id.help_webview);
		WebView aboutPage = help.findViewById(R.id.about_webview);
		assertEquals("file:///android_asset/html/Help.htm", shadowOf(helpPage).getLastLoadedUrl());
		assertEquals("file:///android_asset/html/About.htm", shadowOf(aboutPage).getLastLoadedUrl());
		// Opening the assets fails with an IOException unless the loaded URLs name files that
		// exist among the app's assets.
		help.getAssets().open("html/Help.htm").close();
		help.getAssets().open("html/About.htm").close();
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, height(help, R.id.help_webview));
		assertEquals(0, height(help, R.id.about_webview));

		// Focusing the about tab swaps the two heights.
		help.findViewById(R.id.tab_about_icon).requestFocus();
		assertEquals(0, height(help, R.id.help_webview));
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, height(help, R.id.about_webview));
		help.findViewById(R.id.bottom_previous_image_button).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void welcomeVideoEndsCanceledAtItsEndOrOnNext() throws Exception {
		AppHost.lms();
		Context app = RuntimeEnvironment.getApplication();
		File video = new File(app.getCacheDir(), "welcome_video_1.mp4");
		// The popup is given an empty file; createNewFile returns false if the file already
		// exists, which fails the test.
		assertTrue(video.createNewFile());
		// As MainActivity.preMainMenuStuff opens it.
		Intent intent = new Intent(app, PopupVideoUiActivity.class).putExtra("path_to_video_file", video.getPath());
		PopupVideoUiActivity popup = Robolectric.buildActivity(PopupVideoUiActivity.class, intent).setup().get();
		VideoView view = popup.findViewById(R.id.video_view);
		assertEquals(Uri.fromFile(video).toString(), shadowOf(view).getVideoURIString());
		// The completion listener is called directly, with no media player, as if playback had
		// ended.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(popup.isFinishing());
		// Playing to the end and pressing next both finish the popup with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());

		popup = Robolectric.buildActivity(PopupVideoUiActivity.class, intent).setup().get();
		popup.findViewById(R.id.bottom_next_image_button).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
	}

	@Test
	public void demoScreenShowsItsBackgroundAndGoesHome() {
		AppHost.lms();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, DemoScreenUiActivity.class)
				.putExtra(DemoScreenUiActivity.FORM_BACKGROUND_IMAGE_RES_ID, R.drawable.medo_splash);
		DemoScreenUiActivity demo = Robolectric.buildActivity(DemoScreenUiActivity.class, intent).setup().get();
		// The layout's background must be created from the resource id passed in the
		// FORM_BACKGROUND_IMAGE_RES_ID extra.
		assertEquals(R.drawable.medo_splash, shadowOf(demo.findViewById(R.id.base_main_layout).getBackground()).getCreatedFromResId());
		demo.findViewById(R.id.bottom_previous_image_button).performClick();
		assertTrue(demo.isFinishing());
		// The previous button finishes the demo with RESULT_CODE_GO_HOME, not a standard result
		// code.
		assertEquals(MainMenuUiActivity.RESULT_CODE_GO_HOME, shadowOf(demo).getResultCode());

		// Without the extra the form has no background.
		demo = Robolectric.buildActivity(DemoScreenUiActivity.class, new Intent(app, DemoScreenUiActivity.class)).setup().get();
		assertNull(demo.findViewById(R.id.base_main_layout).getBackground());
	}
}
