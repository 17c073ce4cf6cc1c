/*
 * Shows each distinct LMS server message to the user once, blocking the reporting thread until the
 * popup is closed. The resource-id overloads resolve strings through the activity and delegate to
 * the string overload. That overload records the message text in mSeenWarnings and, only for
 * unseen text, posts a popup to the main looper and waits on a monitor that the popup's close
 * callback notifies.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.lms.LmsConnector;

import java.util.HashSet;

/**
 * Class that listen to warnings from LMS server, checks if a warning was already received, 
 * and if not pop it to the user.
 *
 */
public class LmsServerMessagesListener implements LmsConnector.LmsMessageListener {
	private final HashSet<String> mSeenWarnings = new HashSet<String>();
	private final Activity mActivity;
	
	public LmsServerMessagesListener(Activity activity) {
		mActivity = activity;
	}
	
	
	@Override
	public void onLmsMessage(int titleResId, final int messageResId, Object... params) {
		onLmsMessage(mActivity.getString(titleResId), mActivity.getString(messageResId, params));
	}

	@Override
	public void onLmsMessage(int titleResId, String message) {
		onLmsMessage(mActivity.getString(titleResId), message);
	}

	@Override
	public void onLmsMessage(final String title, final String message) {
		final boolean isNew;
		synchronized (mSeenWarnings) {
			// Deduplication is by message text alone, so the same text under a different title is
			// not shown again; the set is never cleared.
			isNew = mSeenWarnings.add(message);
		}
		if (isNew) {
			final Object monitor = new Object();
			synchronized (monitor) {
				new Handler(mActivity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						PopupsCreator.showPopup(
								mActivity,
								TextUtils.isEmpty(title) ? mActivity.getText(R.string.server_message_title) : title,
								message, PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, 
								new PopupsCreator.OnPopupClosedListener() {
									@Override
									public void onPopupClosed(int buttonId) {
										synchronized (monitor) {
											monitor.notifyAll();
										}
										
									}
								});
						
					}
				});
				
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
