package com.velbetec.speechtrainer.ui.views;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.velbetec.speechtrainer.R;

/**
 * A generic Image Button which changes it's appearance when clicked
 * 
 */
public class SpImageButton extends ImageButton {
	
	/** Whether or not this button contains a shallow copy of the drawable or
	 * a mutated copy. Should mark TRUE if the draw is direct from resources
	 * and was not mutated. */
	private boolean mIsShallowCopy = true;
	
	/** Used to determine if we are actively pressing the button */
	private boolean mIsPressed = false;

	public SpImageButton(Context context) {
		super(context);
        setBackgroundResource(R.drawable.sp_image_button);
	}

	public SpImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        setBackgroundResource(R.drawable.sp_image_button);
	}

	public SpImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.sp_image_button);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	boolean res = super.onTouchEvent(event);
    	// Only ACTION_DOWN marks a press; any later event (move, up, cancel) clears it.
    	if (isEnabled() && !mIsPressed && event.getAction() == MotionEvent.ACTION_DOWN) {
    		mIsPressed = true;
    		ensureNotShallowCopy();
    	} else if (mIsPressed) {
    		mIsPressed = false;
    	}
    	return res;
    }
	
	/**
	 * Mutating once per image resource means the alpha and colour filter changes below affect only
	 * this button, not other users of the same resource drawable.
	 */
	private void ensureNotShallowCopy() {
		if (mIsShallowCopy) {
    		getDrawable().mutate();
    		mIsShallowCopy = false;
    	}
	}
	/** @see ImageView#setEnabled(boolean) */
	@Override
	public void setEnabled(boolean enabled) {
		// Applied only on a real state change. 85 of 255 gives roughly one third opacity when
		// disabled.
		if (enabled != isEnabled()) {
			ensureNotShallowCopy();
			if (enabled) {
				setAlpha(255);
			} else {
				setAlpha(85);
			}
		}
        super.setEnabled(enabled);
	}
	
	@Override
	public void setImageResource(int resId) {
		// A new resource brings a fresh shared drawable, so the flags reset and any flash tint is
		// dropped.
		mIsPressed = false;
		mIsShallowCopy = true;
		clearColorFilter();
		super.setImageResource(resId);
	}
	
	/** How much time we pause each time between the flash */
	public static final int FLASH_DELAY = 500;
	
	/** Number of times left for flashing */
	private int mTimesLeftToFlash = 0;
	
	/** The runnable that is responsible for flashing again */
	private final Runnable mFlashRunnable = new Runnable() {

		@Override
		public void run() {
			flash();
		}
		
	};
	
	public void flashImage(int times) {
		ensureNotShallowCopy();
		// Cancels a pending step so a new call restarts the count instead of running two chains at
		// once.
		removeCallbacks(mFlashRunnable);
		mTimesLeftToFlash = times;
		flash();
	}
	
	private void flash() {
		if (mTimesLeftToFlash > 0 && isEnabled() && !mIsPressed) {
			// Even counts tint and odd counts clear. For example, flashImage(4) gives tint, clear,
			// tint, clear, 500 ms apart.
			if (mTimesLeftToFlash % 2 == 0) {
				setColorFilter(new LightingColorFilter(0x909090, 0x000000));
			} else {
				clearColorFilter();
			}
			mTimesLeftToFlash--;
			postDelayed(mFlashRunnable, FLASH_DELAY);
		} else {
			// Also reached when disabled or pressed, so flashing always ends untinted.
			mTimesLeftToFlash = 0;
			clearColorFilter();
		}
	}
}
