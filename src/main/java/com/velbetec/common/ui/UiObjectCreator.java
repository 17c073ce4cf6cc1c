package com.velbetec.common.ui;

import android.app.Activity;

/*
 * UiObjectCreator allows to use objects that must be created on UI thread. This class synchronizes on object creation
 * and when in needs an UI thread object, - it posts an action to UI thread, waits on object's monitor and than returns
 * to caller waiter thread the created UI object.
 */
public abstract class UiObjectCreator {
	private Object mObject = null;
	
	public Object createObject(Activity activity) {
		final Activity finalActivity = activity;
		final Object waiter = new Object();
		
		synchronized (waiter) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mObject = buildObjectNow(finalActivity);
					
					synchronized (waiter) {
						waiter.notifyAll();
					}
				}
			});
			
		    try {
				waiter.wait();
		    } catch (InterruptedException e) {
		    	Thread.currentThread().interrupt();
		    	e.printStackTrace();
		    }
		}
		
		return mObject;
	}
	
	protected abstract Object buildObjectNow(Activity activity);
}
