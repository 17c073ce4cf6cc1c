package com.velbetec.speechtrainer.ui.helpers;

import android.media.MediaPlayer;
import android.net.Uri;

import com.velbetec.speechtrainer.managers.Media;

/**
 * Interface for helper classes to support unit playout within activities.
 *
 */
public interface VelbeTecMediaPlayer {
	
	
	/**
	 * Change the image shown behind the media during the playout. 
	 * May be null, or may contain an invalid path. The receiving player
	 * needs to be ready to cope with that. 
	 * @param uri
	 */
	public void setPlayerImage(Uri uri);
	
	/***
	 * Play the media.
	 * @param media : the media to play
	 * @param onPlayoutComplete : if not null, will be run at the 
	 * 		end of the playout.
	 * @param onAboutToComplete : if not null, will be run 2.5 seconds before the
	 * 		end-of-playout time, or right away if the media is shorter than that
	 * @param preparationCallback If not null, it would be called when the player is prepared to play.
	 */
	public void playMedia(Media media, Runnable onPlayoutComplete, 
			Runnable onAboutToComplete, MediaPlayer.OnPreparedListener preparationCallback);
	
	/**
	 * Pause after playing media.
	 */
	public void pauseMedia();
	
	/**
	 * See if media is now played.
	 */
	public boolean isPlaying();

	/**
	 * Stop the media. The player may not be usable after that. 
	 */
	public void stopMedia();

	/**
	 * Stop and release any OS related resources for the player.
	 */
	public void release();
}
