/*
 * Plays a Media item's audio through a single MediaPlayer while showing its image as the
 * background of a view, which also provides the context and keep-screen-on control. playMedia
 * resets the player, installs completion and prepared listeners and prepares asynchronously. The
 * prepared listener runs the caller's callback, schedules the about-to-end runnable and starts
 * playback; the completion listener restores keep-screen-on and runs onComplete. The other methods
 * delegate straight to the player.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.managers.Media;

import java.io.IOException;

public class VelbeTecAudioMediaPlayer implements VelbeTecMediaPlayer {
    protected static final String TAG = null;
    private final MediaPlayer mPlayer;
    private final View mImageView;

    public VelbeTecAudioMediaPlayer(View imageView) {
        mImageView = imageView;
        mPlayer = new MediaPlayer();
    }


    @Override
    public void setPlayerImage(Uri uri) {
        // Set a default background, in case there is no image for this media.
        mImageView.setBackgroundColor(Color.BLACK);
        // Try to set the real image. If we fail, show the missing image drawable instead.
        Drawable d = uri == null ? null : Drawable.createFromPath(uri.getPath());
        if (d != null) {
            mImageView.setBackgroundDrawable(d);
        } else {
            mImageView.setBackgroundResource(R.drawable.unit_missing_image);
        }
    }

    @Override
    public void playMedia(Media media, final Runnable onComplete, final Runnable onAboutToEnd,
                          final MediaPlayer.OnPreparedListener onPrepared) {
        // keep-screen-on is restored in the completion listener, or when preparation fails.
        final boolean originalKeepScreenOnValue = mImageView.getKeepScreenOn();
        mImageView.setKeepScreenOn(true);

        setPlayerImage(media.Image);
        // reset returns the player to the idle state, so the same instance can take a new data
        // source on every call.
        mPlayer.reset();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Revert the keep screen on back to original.
                mImageView.setKeepScreenOn(originalKeepScreenOnValue);
                // The listener clears itself after one completion, so it does not run onComplete
                // again for this play.
                mPlayer.setOnCompletionListener(null);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPlayer.setOnPreparedListener(null);
                if (onPrepared != null) {
                    onPrepared.onPrepared(mp);
                }

                if (onAboutToEnd != null) {
                    // Schedules onAboutToEnd 2500 ms before the end. A 10000 ms clip runs it after
                    // 7500 ms, while a 1000 ms clip gives -1500, which is clamped to 0 so it runs
                    // right away.
                    int whenToRun = mp.getDuration() - 2500;
                    whenToRun = Math.max(whenToRun, 0);
                    new Handler().postDelayed(onAboutToEnd, whenToRun);
                }
                SpLog.d(TAG, "Starting audio...");
                mPlayer.start();
            }
        });
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mImageView.getContext(), media.Audio);
            // Only setDataSource can throw the IOException handled below; prepareAsync returns at
            // once, and playback begins in the prepared listener.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            SpLog.e(TAG, "Failed to prepare for playing audio file: " + media.Audio);
            // Without playback there is no completion callback, so keep-screen-on is restored
            // here.
            mImageView.setKeepScreenOn(originalKeepScreenOnValue);
            // In case something went bad, still perform onComplete after a while.
            if (onComplete != null) {
                // Runs onComplete 50 ms later on the calling thread's looper.
                new Handler().postDelayed(onComplete, 50);
            }
            e.printStackTrace();
        }
    }

    @Override
    public void pauseMedia() {
        mPlayer.pause();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void stopMedia() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }
}
