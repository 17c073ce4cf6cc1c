/*
 * Plays two short quiz feedback sounds from the app's assets through one SoundPool owned by the
 * single static instance. loadSounds must run once with a Context before the play methods have
 * sound ids to play, and both play methods go through playSound.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class MySounds {

    private static final MySounds msInstance = new MySounds();
    private boolean mLoadedFiles = false;

    /**
     * The pool holds one stream on the music stream, so at most one sound plays at a time.
     */
    private final SoundPool mPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
    private int mQuizFailureId;
    private int mQuizSuccessId;

    public static MySounds getInstance() {
        return msInstance;
    }

    private MySounds() {
    }

    /**
     * mLoadedFiles is set only after both loads return, so if opening either asset throws, a later
     * call starts over. Synchronized keeps two callers from loading at once.
     */
    synchronized void loadSounds(Context context) throws IOException {
        if (!mLoadedFiles) {
            AssetManager am = context.getAssets();
            AssetFileDescriptor failureFd = am.openFd("quiz_failure_sound.wav");
            try {
                mQuizFailureId = mPool.load(failureFd,1);
            } finally {
                failureFd.close();
            }
            AssetFileDescriptor successFd = am.openFd("quiz_success_sound.wav");
            try {
                mQuizSuccessId = mPool.load(successFd,1);
            } finally {
                successFd.close();
            }
            mLoadedFiles = true;
        }
    }

    public void playQuizSuccessSound() {
        playSound(mQuizSuccessId);
    }

    public void playQuizFailureSound() {
        playSound(mQuizFailureId);
    }

    private void playSound(int soundId) {
        // Both channels play at full volume, with priority 0, no looping and normal playback rate.
        mPool.play(soundId,1,1,0,0,1);
    }
}
