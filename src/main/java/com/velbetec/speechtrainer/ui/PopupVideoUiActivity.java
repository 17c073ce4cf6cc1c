package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;

import java.io.File;

/**
 * Pop-up activity that plays a video, and finishes when playback completes
 * or the user clicks Next.
 */
public class PopupVideoUiActivity extends UiActivityBase {
	
	private static final String TAG = "SP_ST Welcome";
	public static final String VIDEO_FILE_NAME = "path_to_video_file";
	
	// The media player to use
	private VelbeTecMediaPlayer mPlayer;
	/**
	 * Set true only once the player reports it is prepared, and cleared in onPause, so each return
	 * from a pause rebuilds the media and plays it from the start.
	 */
	private boolean mStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When supported, use the zoom-in animation
		backwordSupport_overridePendingTransition(this,R.anim.zoom_in, 0);
		
		// We are not playing
		mStarted = false;
		
		// Create the media player
		VideoView v = (VideoView) findViewById(R.id.video_view);
		mPlayer = new VelbeTecVideoMediaPlayer(v);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		SpAnalytics.trackPageView(getAnalyticsPageName());
        
        // Keeps a resume that follows preparation from starting a second playback. Before
        // preparation the flag is still false, so a resume then would start it again.
        if (! mStarted)
        {
			// Get the media path
        	String videoPath = getIntent().getStringExtra(VIDEO_FILE_NAME);
        	SpLog.i(TAG, "Popup video is at:" + videoPath );
        	
        	// Build the media
        	Media media = Media.createVideoMedia(Uri.fromFile(new File(videoPath)), null,null);
        	
        	// Start playing
        	mPlayer.playMedia(media, 
        			new Runnable() {
        				@Override
        				public void run() {
        					// Use the zoom-out animation on exit
        					backwordSupport_overridePendingTransition(PopupVideoUiActivity.this,0, R.anim.zoom_out);
        					// The result is CANCELED even when the video plays to the end, which
        					// matches getThisActivityResultCode. The caller sees the same code
        					// whether playback finished, Next was clicked or the user left.
        					setResult(Activity.RESULT_CANCELED);
        					// Popup completed - need to stop
        					finish();
        				}
	                }, 
        			null, 
        			new MediaPlayer.OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							mStarted = true;
						}
					} );
        }
	}

	@Override
	protected String getAnalyticsPageName() {
		return "hello";
	}
	
	@Override
	protected void onPause() {
		// If we pause, the user has left
		setResult(Activity.RESULT_CANCELED);
		
		// The result is set before the base onPause runs and before playback pauses, so it is
		// already in place if the activity is finishing.
		super.onPause();
		// Pause playing
		if (mPlayer != null) {
			mPlayer.pauseMedia();
		}

		// Looks like next onResume() we should start again..
		mStarted = false;
	}
	
	
	@Override
	protected int getThisActivityResultCode() {
		return Activity.RESULT_CANCELED;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.popup_video;
	}

	@Override
	protected int getTopRowViewResourceId() {
		return 0;
	}

	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_just_next;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void onUserClickedNext() {
		finish();
	}
}
