/*
 * Keeps the process alive while callers hold a binding to this service. Each keepMeAlive call
 * binds a new, empty ServiceConnection and raises a static count. The returned connection is the
 * token to pass later to noNeedToKeepMeAlive, which unbinds it and stops the service once the
 * count is back at zero.
 */
package com.velbetec.speechtrainer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.velbetec.common.SpLog;

/**
 * This service is here to keep the application alive while objects are bound to it.
 */
public class OriginOfLifeService extends Service {

    /**
     * Lets in-process clients reach the service instance from the binder handed to
     * onServiceConnected.
     */
    public class LocalBinder extends Binder {
        OriginOfLifeService getService() {
            return OriginOfLifeService.this;
        }
    }

    private static final String TAG = "OriginOfLifeService";
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        SpLog.d(TAG, "Created!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SpLog.i(TAG, "Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so we return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SpLog.d(TAG, "Destroy!");
     }

    @Override
    public IBinder onBind(Intent intent) {
        SpLog.d(TAG, "onBind: " + intent);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SpLog.d(TAG, "onUnbind: " + intent);
        // Returns the base class result, which is false, so onRebind is not requested.
        return super.onUnbind(intent);
    }

    /**
     * Overload without notification details; it delegates to the five-argument version.
     */
    public static Object keepMeAlive(Context ctx){
        return keepMeAlive(ctx, -1, -1, null, null);
    }

    private static int msBindedObjects = 0;
    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. Both static synchronized
     * methods share the class lock, so their count updates never interleave.
     */
    public static synchronized Object keepMeAlive(Context ctx, int notificationID, int notificationIconResId, String notificationTitle, String notificationText){
        ServiceConnection cnn = createServiceConnection();
        ctx.bindService(new Intent(ctx, OriginOfLifeService.class), cnn, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        msBindedObjects++;
        SpLog.d(TAG, "keepMeAlive called. Now have %d binded objects.", msBindedObjects);

        return cnn;
    }

    /**
     * The object must be a token returned by keepMeAlive, or the cast throws ClassCastException.
     * Release each token only once, since every call lowers the count.
     */
    public static synchronized void noNeedToKeepMeAlive(Context ctx, Object object) {
        ServiceConnection cnn = (ServiceConnection)object;
        ctx.unbindService(cnn);
        msBindedObjects--;
        SpLog.d(TAG, "noNeedToKeepMeAlive called. Now have %d binded objects.", msBindedObjects);
        if(msBindedObjects == 0){
            ctx.stopService(new Intent(ctx, OriginOfLifeService.class));
        }
    }

    private static ServiceConnection createServiceConnection(){
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }
        };
    }
}
