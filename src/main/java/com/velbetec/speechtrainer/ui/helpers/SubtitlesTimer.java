package com.velbetec.speechtrainer.ui.helpers;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.Subtitle;

/** 
 * Static class to handle the showing of subtitles and the filling of the progress bar as a unit is playing. 
 */
public class SubtitlesTimer {
	private static final String TAG = "SP_ST Subtitles";
	
	/**
	 * An object that keeps track of whether the subtitles render is still valid.
	 */
	public interface SubtitlesTimerOwner {
		/** Whether or not the action of putting the subtitles onscreen should be processed (should be taken straight out of the owningActivity) */
		public boolean stillValid();
	}
	
	/**
	 * Display the given timed subtitles while filling up the progress bar.
	 * This happens in 1 second samples and not frame frame samples - so it's only exact-ish.
	 * 
	 * @param handler The handler whose ui thread will be used to display the text and progress.
	 * @param unitId Id of the unit being played (to find out subtitles). 
	 * @param subtitles The timed text strings.
	 * @param subtitleView The text view that will show them each the right time.
	 * @param progressBar The progress bar to fill up.
	 * @param mediaLengthInMilliSeconds we need to know how long the resulting playStream is so we can show the progress bar correctly
	 * @param owner Tells whether the subtitle should still be put onscreen.
	 */
	public static void showSubtitles(Handler handler,
			final long unitId,
			final Subtitle[] subtitles,
			final TextView subtitleView,
			final ProgressBar progressBar,
			final int mediaLengthInMilliSeconds,
			final SubtitlesTimerOwner owner) {
		
		if (progressBar != null) {
			// put the progress bar in "working mode"
			final int mediaLengthInSeconds = (int) Math.ceil(mediaLengthInMilliSeconds / 1000f);
			progressBar.setMax(mediaLengthInSeconds);
			progressBar.setProgress(0);
			
			// enumerate on each second of the file and mark progress
			for (int i = 1; i < mediaLengthInSeconds; ++i) {
				final int step = i;
				// Each posted step checks owner.stillValid() when it runs, so updates queued for a
				// screen that is no longer valid do nothing.
				Runnable r = new Runnable() { public void run() { if (owner.stillValid()) { progressBar.setProgress(step); } } };
				handler.postDelayed(r, step * 1000);
			}
			
			// set maximum progress when video is to end
			Runnable r = new Runnable() { public void run() { if (owner.stillValid()) { progressBar.setProgress(mediaLengthInSeconds); } } }; 
			handler.postDelayed(r, mediaLengthInMilliSeconds - 10); // 10 ms before the end of the media
		}
		
		int step = 0;
		for (final Subtitle subtitle : subtitles) {
			++step;
			
			final int final_step = step;
			
			// If it's the first subtitle and it starts within the first second, show it now. Otherwise it will only
			// start being displayed after the time passes.
			if (final_step == 1 && subtitle.SentenceTimingInMillisecondsFromVideoStart < 1000) {
				final String text = StringsManager.getInstance().getString(unitId, subtitle.SentenceStringId);
				SpLog.d(TAG, "Subtitles in resume: " + text);
				subtitleView.setText(text);
				subtitleView.invalidate();
			}
			else {
				Runnable r = new Runnable() {
					public void run() {
						if (owner.stillValid()) {
							final String text = StringsManager.getInstance().getString(unitId, subtitle.SentenceStringId);
							SpLog.d(TAG, "Subtitles in handler: " + text);
							subtitleView.setText(text);
							subtitleView.invalidate();
						}
					}
				};
				// Delays count from this call, so it must be made when the media starts. All
				// updates run on the given handler's thread.
				handler.postDelayed(r, subtitle.SentenceTimingInMillisecondsFromVideoStart);
			}
		}
	}
}
