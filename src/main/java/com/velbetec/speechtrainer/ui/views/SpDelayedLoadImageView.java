/*
 * Defers decoding a unit's poster until the view is first drawn after setUnitMetadata. The draw
 * pass hands the stored metadata to a background task. That task decodes the poster file, retrying
 * after out-of-memory errors, and queues the poster for download when no bitmap results. The
 * main-thread callback then shows any bitmap it got, and clearing the stored metadata limits each
 * setUnitMetadata call to one load.
 */
package com.velbetec.speechtrainer.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.Utils;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;

/**
 * A simple, basic implementation of an image view that loads the unit's
 * poster bitmap in a background task when it is drawn, and queues the
 * poster for download if it could not be loaded.
 * 
 */
public class SpDelayedLoadImageView extends ImageView {
	
	private static final String TAG = "SpDelayedLoadImageView";
	
	public SpDelayedLoadImageView(Context context) {
		super(context);
	}

	public SpDelayedLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpDelayedLoadImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
    /**
     * Pending metadata whose poster is still to be loaded; null means there is nothing to load on
     * the next draw.
     */
    private UnitMetadata mUnitMetadata = null;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mUnitMetadata != null) {
			SpLog.d(TAG, 
					"Drawing unit " + mUnitMetadata.Id);
			new AsyncTask<UnitMetadata, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(UnitMetadata... params) {
                    UnitMetadata md = params[0];
                    String path = md.PosterImage;
                    // Up to five attempts run; the loop also stops early once tryGCOrWait returns
                    // false after an out-of-memory error, and null is then returned.
                    boolean tryGC = true;
                    Utils.GCUtils.getInstance().reset();
                    Bitmap bitmap;
                    // Retry a few times when running out of memory
                    for (int i = 0; i < 5 && tryGC; i++) {
                        try {
                            bitmap = null;
                            File file = new File(path);
                            if (file.exists()) {
                                bitmap = BitmapFactory.decodeFile(path);
                            }

                            // Null covers both a missing file and a file that BitmapFactory could
                            // not decode; either way the poster is queued for download and the
                            // view keeps its current image.
                            if (bitmap == null) {
                                TrainerApplication.getDownloader().addUnitPosterForDownload(md);
                            }
                            
                            return bitmap;
                        } catch (OutOfMemoryError e) {
                            tryGC = Utils.GCUtils.getInstance().tryGCOrWait(TAG, e);
                        }
                    }

		            return null;
				}
				@Override
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						setImageBitmap(result);
					}
				}
			}.execute(mUnitMetadata);
			// Cleared right after starting the task so the redraw caused by setImageBitmap does
			// not start another load.
			mUnitMetadata = null;
		}
	}
	public void setUnitMetadata(UnitMetadata md) {
		mUnitMetadata = md;
	}
}
