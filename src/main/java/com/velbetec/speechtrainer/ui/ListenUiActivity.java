/*
 * Plays the dialog of a listening or speaking unit as video or audio and shows its subtitles in
 * step with playback. onResume builds a new player through createMediaPlayer, which also picks
 * mDialog from the unit, then sets the poster image and calls startListening. Once the media is
 * prepared, SubtitlesTimer drives the subtitle text and progress bar on mSubTitlesHandler. When
 * playback completes, the subtitle line is hidden and the next button flashes.
 * mPressNextForUserRunnable then advances after 5 seconds unless the user does. onPause cancels
 * that auto-advance and stops and releases the player, so every resume starts the dialog over.
 */
package com.velbetec.speechtrainer.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.ui.views.SpImageButton;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.SpeakingUnit;

import java.io.File;

public class ListenUiActivity extends UiActivityBase
{
	private static final String TAG = "SP_ST Listen";
	
	// This is ListenUiActivity's "activity go result code".
	public static final int RESULT_CODE_GO_ListenUiActivity = getActivity_Go_ResultCode();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSubTitlesHandler = new Handler();
		mServerSentence = (TextView)findViewById(R.id.server_sentence);
		mProgress = (ProgressBar)findViewById(R.id.video_progress_bar);
	}

	protected TextView mServerSentence;
	protected ProgressBar mProgress;
    private Handler mSubTitlesHandler;
    private ListeningDialog mDialog;
    /**
     * Generation counter bumped by each startListening call; subtitle timers from an earlier
     * playback see a different value and stop.
     */
    private int mSubTitlesHandlerIndex = 0;
	/**
	 * Auto-advance scheduled 5 seconds after playback ends; removed in onPause so it cannot fire
	 * on a paused screen.
	 */
	private final Runnable mPressNextForUserRunnable = new Runnable()
   	{
   		@Override
   		public void run()
   		{
   			onUserClickedNext();
   		}
   	};
   	protected VelbeTecMediaPlayer mPlayer;

    @Override
	protected String getAnalyticsPageName ()
	{
		// The unit's type with a suffix: a type T gives "T_listen".
		return getUnit().Metadata.Type + "_listen";
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		SpLog.i(TAG, "Listen started with unit ID: " + getUnit().Metadata.Id);
		
		SpAnalytics.trackPageView(getAnalyticsPageName());
		
		mServerSentence.setText(""); // Cleared until the subtitles are shown during playback
		
		// Resets the bar before the media duration is known; SubtitlesTimer receives the duration
		// once the media is prepared.
		mProgress.setMax(1);
		mProgress.setProgress(0);
		
		mPlayer = createMediaPlayer();
		
		// Set the poster image of the unit on the player.
		Uri image = Uri.fromFile(new File(getUnit().Metadata.PosterImage));
		mPlayer.setPlayerImage(image);
		
		startListening();		
	}

	/**
	 * Any unit that is not a ListeningUnit is cast to SpeakingUnit. Both player kinds are built on
	 * the same R.id.video_view view, chosen by the dialog's IsVideo flag.
	 */
	protected VelbeTecMediaPlayer createMediaPlayer()
	{
		if ( getUnit() instanceof ListeningUnit )
		{
			mDialog = ((ListeningUnit)getUnit()).Dialog;
		}
		else
		{
			mDialog = ((SpeakingUnit)getUnit()).Dialog;
		}

		VelbeTecMediaPlayer player;
		
		if ( mDialog.DialogMedia.IsVideo )
		{
			player = new VelbeTecVideoMediaPlayer((VideoView)findViewById(R.id.video_view));;
		}
		else
		{
			player = new VelbeTecAudioMediaPlayer(findViewById(R.id.video_view));
		}
		
		// If no subtitles exists, than there will be an empty space in the UI
		// where the subtitles should have been. Therefore, we hide this.
		if ( mDialog.Subtitles.length == 0 )
		{
			mServerSentence.setVisibility(View.INVISIBLE);
		}
		
		return player;
	}
	
	@Override
	protected void onUserClickedNext()
	{
		// mPlayer is null after onPause has released it.
		if ( mPlayer != null )
		{
			mPlayer.pauseMedia();
		}
		
		super.onUserClickedNext();
	}
	
	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.listen;
	}

	@Override
	protected int getBottomRowViewResourceId()
	{
		return R.layout.bottom_row_previous_next;
	}

	protected void startListening()
	{
		if ( mDialog != null )
		{
			// Visibility is set again on each start because onComplete hides the line at the end
			// of the previous playback.
			findViewById(R.id.server_sentence).setVisibility(mDialog.Subtitles.length == 0 ? View.INVISIBLE : View.VISIBLE);
			mSubTitlesHandlerIndex++;
			// Captured so this playback's subtitle timer can tell when a newer playback has
			// replaced it.
			final int currentHandlerIndex = mSubTitlesHandlerIndex;

			Runnable onComplete = new Runnable()
			{
				@Override
				public void run()
				{
					// Hide the server sentence.
					View layout = findViewById(R.id.server_sentence);
					layout.setVisibility(View.INVISIBLE);
					layout.invalidate();
					
					// Show the flashing arrow on the NEXT button instead.
					View nextButton = getNextImageButton();
					
					if ( nextButton instanceof SpImageButton )
					{
						((SpImageButton)nextButton).flashImage(30);
					}

					// Go to the next screen by itself if the user doesn't within 5 seconds.
					mSubTitlesHandler.postDelayed(mPressNextForUserRunnable, 5000);
				}
			};
			
		    MediaPlayer.OnPreparedListener startSubs = new MediaPlayer.OnPreparedListener()
 			{
				public void onPrepared(MediaPlayer mp)
				{
					SubtitlesTimer.showSubtitles(mSubTitlesHandler, getUnit().Metadata.Id, mDialog.Subtitles, mServerSentence, mProgress, mp.getDuration(), new SubtitlesTimer.SubtitlesTimerOwner()
					{
						@Override
						public boolean stillValid()
						{
							// Subtitles keep running only while media plays and no newer
							// startListening call has happened.
							return isDialogRunning() && mSubTitlesHandlerIndex == currentHandlerIndex;
						}
					});
				}
			};
			
			boolean isVideo = mDialog.DialogMedia.IsVideo;
			final Media playerMedia;

			if ( isVideo )
			{
				playerMedia = Media.createVideoMedia(mDialog.DialogMedia.Video, mDialog.DialogMedia.StartImage, mDialog.DialogMedia.EndImage);
			}
			else
			{
				playerMedia = Media.createAudioMedia(mDialog.DialogMedia.Audio, mDialog.DialogMedia.Image);
			}

			// Subtitles start from onPrepared because the media duration, mp.getDuration(), is
			// read from the prepared player.
			mPlayer.playMedia(playerMedia, onComplete, null, new MediaPlayer.OnPreparedListener()
			{
				public void onPrepared(MediaPlayer mp)
				{
					startSubs.onPrepared(mp);
				}
			});
		}
	}
	
	protected boolean isDialogRunning()
	{
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}
	
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Cancels the pending auto-advance; subtitle timers stop on their own because
        // isDialogRunning turns false once mPlayer is null.
        mSubTitlesHandler.removeCallbacks(mPressNextForUserRunnable);
        
        if ( mPlayer != null )
        {
        	mPlayer.stopMedia();
        	mPlayer.release();
        	mPlayer = null;
        }
    }
    
    @Override
	protected int getThisActivityResultCode()
	{
		return RESULT_CODE_GO_ListenUiActivity;
	}
}
