package com.velbetec.speechtrainer.ui.helpers;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.managers.Media;

/**
 * Use video view to show the media.
 */
public class VelbeTecVideoMediaPlayer implements VelbeTecMediaPlayer {
	protected static final String TAG = "SP_VideoPlayer";

	/** 
	 * Keep the last background image, which might get lost on Zii devices.
	 */
	private Drawable mCachedLastBackgroundDrawable = null;
	/**
	 * mIsStopAllowed is false from setVideoURI until onPrepared fires. A stopMedia() call in that
	 * window only sets mDoStopAfterPrepare, and the stop runs once preparation finishes.
	 */
	private boolean mIsStopAllowed = false;
	private boolean mDoStopAfterPrepare = false;
	
	/** The actual video view that plays the video */
	private final VideoView mVideo;
	
	/**
	 * Constructor
	 * @param video Player
	 */
	public VelbeTecVideoMediaPlayer(VideoView video) {
		mVideo = video;
	}
	
	/**
	 * Set the image to show in the player before the video loaded.
	 * @param image background image
	 */
	@Override
	public void setPlayerImage(Uri image) {
		if (image == null) {
			mVideo.setBackgroundDrawable(null);
		}
		else {
			Drawable d = Drawable.createFromPath(image.getPath());
			if (d != null) {
				mVideo.setBackgroundDrawable(d);
			} else {
				mVideo.setBackgroundResource(R.drawable.unit_missing_image);
			}
		}
	}
	private void clearPlayerImage() {
		// Reset the background to clean defaults.
		mVideo.setBackgroundColor(0);
		mVideo.setBackgroundDrawable(null);
		mVideo.setBackgroundResource(0);
	}

	/**
	 * Play the given media, calling the given callbacks when it is prepared, about to end and complete.
	 */
	@Override
	public void playMedia(Media media,
						  Runnable onComplete,
						  Runnable onAboutToEnd,
						  final MediaPlayer.OnPreparedListener onPrepared) {

		SpLog.d(TAG, "Will play video '%s'", media.Video);

		// screen shouldn't turn off while video is being played.
		final boolean originalKeepScreenOnValue = mVideo.getKeepScreenOn();
		mVideo.setKeepScreenOn(true);

		// On Zii models the current background is cached before playback. clearPlayerImage wipes
		// it once the video starts, and the cache is what restores it at the end. On other models
		// the field stays null and nothing is restored.
		if (workaround_redrawBackgroundImageOnVideoEnd()) {
			mCachedLastBackgroundDrawable = mVideo.getBackground();
		}
		if (mCachedLastBackgroundDrawable != null) {
			mVideo.setBackgroundDrawable(mCachedLastBackgroundDrawable);
		}
		
		if (onComplete != null) {
			mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mVideo.setKeepScreenOn(originalKeepScreenOnValue);
					// Removes itself so the callback runs once per playMedia call.
					mVideo.setOnCompletionListener(null);

					onComplete.run();
					if (workaround_redrawBackgroundImageOnVideoEnd() && mCachedLastBackgroundDrawable != null && mVideo.getBackground() == null) {
						mVideo.setBackgroundDrawable(mCachedLastBackgroundDrawable);
						mVideo.stopPlayback();
					}
					
					
				}
			});
		}
		
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mIsStopAllowed = true;
				onVideoPrepared(onAboutToEnd, onPrepared, mp);
				// The deferred stop runs after onVideoPrepared, so the video starts and is then
				// stopped at once. The flag is cleared so the next playMedia is not affected.
				if (mDoStopAfterPrepare) {
					mDoStopAfterPrepare = false;
					mVideo.stopPlayback();
				}
			}
		});
		// Reset after the prepared listener is installed and before setVideoURI, so any stop
		// requested from here on waits for preparation.
		mIsStopAllowed = false;
		mVideo.setVideoURI(media.Video);
	} 
	
	/**
	 * Pause playing of a video.
	 */
	@Override
	public void pauseMedia() {
		if(mVideo.isPlaying()) {
			mVideo.pause();
		}
	}
	
	@Override
	public boolean isPlaying() {
		return mVideo.isPlaying();
	}
	
	@Override
	public void stopMedia() {
		if (mIsStopAllowed) {
			mVideo.stopPlayback();
		}
		else {
			mDoStopAfterPrepare = true;
		}
	}
	
	@Override
	public void release() { }

	private void onVideoPrepared(final Runnable onAboutToEnd, final MediaPlayer.OnPreparedListener onPrepared, MediaPlayer mp) {
		// Cleared so this setup runs only once per playMedia call.
		mVideo.setOnPreparedListener(null);

		if (workaround_hardCodeVideoSize()) {
			SpLog.i(TAG, "Zii device detected. Trying to fix video view.");
			
			ViewGroup.LayoutParams lp = null;
			
			if (mVideo.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
				// The view is pinned to its current pixel size. Parents other than RelativeLayout
				// or LinearLayout keep their layout params unchanged.
				lp = new RelativeLayout.LayoutParams(mVideo.getWidth(), mVideo.getHeight());
				((RelativeLayout.LayoutParams)lp).addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			else if (mVideo.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				lp = new LinearLayout.LayoutParams(mVideo.getWidth(), mVideo.getHeight());
			}
			
			if (lp != null) {
				mVideo.setLayoutParams(lp);
				mVideo.requestLayout();
			}
		}
		
		if (onPrepared != null) { onPrepared.onPrepared(mp); }
		if (onAboutToEnd != null) {
			
			// call 'onAboutToEnd' early enough to allow for the recognize request round trip
			int duration = mp.getDuration() - TrainerApplication.getNaa().mrcpRecognizeRequestRoundTripMillisecondsTime();
			// Example: a 5000 ms video with a 1200 ms round trip fires onAboutToEnd after 3800 ms.
			// A round trip longer than the video fires it at once.
			int correctedDuration = Math.max(duration, 0);
			if (TrainerApplication.getConfig().DEBUG()) {
				SpLog.d(TAG, "Video duration is " + mp.getDuration() + "ms. Will call 'onAboutToEnd' in " + correctedDuration + "ms...");
			}
			// new Handler() binds to the looper of the thread delivering onPrepared.
			new Handler().postDelayed(onAboutToEnd, correctedDuration);
		}
		
		mVideo.requestFocus();
		mVideo.start();
		// Cleared only after start, so the still image stays visible while the video loads.
		clearPlayerImage();
		
		// now that this is running we want to log the sizes
		SpLog.d(TAG, "View size W%d H%d while video is W%d H%d", mVideo.getWidth(), mVideo.getHeight(), mp.getVideoWidth(), mp.getVideoHeight());
	}
	
	private boolean workaround_redrawBackgroundImageOnVideoEnd() {
		// On Zii devices, restore the cached background drawable when the video ends
		return (android.os.Build.MODEL.startsWith("Zii"));
	}
	
	private boolean workaround_hardCodeVideoSize() {
		// On old Zii devices, fix the video view's size to its current size
		return (android.os.Build.MODEL.startsWith("Zii") && android.os.Build.VERSION.SDK_INT < 8);
	}
}
