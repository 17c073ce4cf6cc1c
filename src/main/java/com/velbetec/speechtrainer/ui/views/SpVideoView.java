/*
 * Resizes the video view during measurement so it keeps the width-to-height ratio of its
 * background drawable. When there is no usable background, it falls back to the last known ratio,
 * initially 4:3. After the superclass measures, the size allowed by the measure specs is fitted to
 * that ratio by keeping whichever side limits it and scaling the other.
 */
package com.velbetec.speechtrainer.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.velbetec.common.SpLog;

/**
 * A video view which will automatically adjust the size, specifically height
 * according to the background set.
 * 
 */
public class SpVideoView extends VideoView {
	
	private static final String TAG = "SpVideoView";
	
	/** Cache the ratio of the background picture */
	private double mBackgroundRatio = 4.0/3.0;

	public SpVideoView(Context context) {
		super(context);
	}

	public SpVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		SpLog.d(TAG, 
				"onMeasure w:" + widthMeasureSpec + " h:" + heightMeasureSpec);
		SpLog.d(TAG,
				"onMeasure result w:" + getMeasuredWidth() + " h:" + getMeasuredHeight());
		
		
	    double width, height;
        Drawable d = this.getBackground();
        // Only a background with positive minimum width and height updates the cached ratio;
        // otherwise the superclass's measured size becomes the default and the previous ratio
        // stays in use.
        if (d != null && d.getMinimumWidth() > 0 && d.getMinimumHeight() > 0) {
		    width = d.getMinimumWidth();
		    height = d.getMinimumHeight();
			SpLog.d(TAG, 
					"Drawable w:" + width + " h:" + height);
		    mBackgroundRatio = width / height;
        } else {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }
	    
	    width = getDefaultSize((int)width, widthMeasureSpec);
	    height = getDefaultSize((int)height, heightMeasureSpec);

	    int idealWidth = (int)(mBackgroundRatio * height);
	    int idealHeight = (int)(width / mBackgroundRatio);
	    
		SpLog.d(TAG, 
				"Ideal dims w:" + idealWidth + " h:" + idealHeight);

	    
	    int newWidth, newHeight;
	    // Example with ratio 4/3 and an 800x800 limit: idealWidth is 1066, wider than 800, so the
	    // result is 800 wide and 600 high.
	    if (idealWidth > width) {
	    	newWidth = (int)width;
	    	newHeight = idealHeight;
	    } else {
	    	newWidth = idealWidth;
	    	newHeight = (int)height;
	    }
	    
	    // A zero or negative result leaves the superclass's measurement in place.
	    if (newWidth > 0 && newHeight > 0) {
			SpLog.d(TAG, 
					"onMeasure new values w:" + newWidth + " h:" + newHeight);
		    setMeasuredDimension(newWidth, newHeight);
	    } else {
	    	SpLog.d(TAG, 
	    			"onMeasure BAD new values w:" + newWidth + " h:" + newHeight + ". Disregarding.");
	    }
	}
}
