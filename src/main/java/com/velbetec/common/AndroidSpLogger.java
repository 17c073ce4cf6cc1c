/*
 * Forwards each SpLog line to the Android system log at the matching priority, using the line's
 * tag and its already formatted message.
 */
package com.velbetec.common;

import android.util.Log;

public class AndroidSpLogger implements SpLog.SpLogger
{
    @Override
    public void doLog(SpLog.LogLine logLine) {
        switch (logLine.Level) {
            case Verbose:
                Log.v(logLine.TAG, logLine.Message);
                break;
            case Debug:
                Log.d(logLine.TAG, logLine.Message);
                break;
            case Info:
                Log.i(logLine.TAG, logLine.Message);
                break;
            case Warning:
                Log.w(logLine.TAG, logLine.Message);
                break;
            case Error:
                Log.e(logLine.TAG, logLine.Message);
                break;
            default:
                // Only reached if LogLevel gains a constant not handled above; the exception
                // propagates to the SpLog caller.
                throw new RuntimeException("Unknown log level!!!! Level:" + logLine.Level);
        }
    }
}
