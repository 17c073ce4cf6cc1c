/*
 * Process-wide logger that filters lines by a minimum level, keeps a bounded history of recent
 * lines and hands each kept line to a pluggable SpLogger. Every public logging and settings method
 * is synchronized on the class, so the history queue and settings change under one lock. Until
 * setImplementation supplies a logger, lines are neither stored nor written. A throwable passed to
 * a level method is first written as its own Error line with a stack trace, followed by the line
 * itself.
 */
package com.velbetec.common;

import java.util.LinkedList;
import java.util.Queue;

public class SpLog
{
    private static SpLogger msLogger = null;
    /**
     * Threshold stored as an enum ordinal; it defaults to Verbose, so every level passes.
     */
    private static int msLogLevelOrdinal = LogLevel.Verbose.ordinal();
    /**
     * Cap on the history queue; the oldest lines are dropped first.
     */
    private static int msMaxLogLines = 1000;
    private static final Queue<LogLine> msLastLines = new LinkedList<LogLine>();

    public static synchronized void setImplementation(SpLogger spLogger)
    {
        msLogger = spLogger;
    }

    public static synchronized void setLogLevel(LogLevel logLevel)
    {
        msLogLevelOrdinal = logLevel.ordinal();
    }

    public static synchronized void setMaxStoredLogLines(int maxLogLines)
    {
        msMaxLogLines = maxLogLines;
    }

    public static synchronized LogLine[] getLatestLogLines()
    {
        // Returns a snapshot array ordered oldest to newest; later logging does not change it.
        return msLastLines.toArray( new LogLine[ 0 ] );
    }

    public static boolean isAtLogLevel( LogLevel level )
    {
        // The ordinal order is Verbose < Debug < Info < Warning < Error, so with the level at
        // Warning, Info returns false and Error returns true.
        return level.ordinal() >= msLogLevelOrdinal;
    }

    /**
     * Not synchronized itself; every caller is a synchronized public method, and that lock guards
     * msLastLines.
     */
    private static void doLog(LogLevel level, String TAG, String message, Throwable ex, Object... objects) {
        if (null != msLogger && level.ordinal() >= msLogLevelOrdinal) {
            if (null != ex) {
                // The exception line re-enters doLog at Error, the highest level, so it passes
                // whenever the current line did; the class lock is reentrant.
                exception(TAG, ex);
            }

            LogLine line = new LogLine(level, TAG, message, objects);
            msLastLines.add(line);
            // With the cap at 1000, the 1001st line evicts the first; a cap of 0 leaves the
            // history empty after each line.
            while (msLastLines.size() > msMaxLogLines) {
                msLastLines.poll();
            }

            // The implementation is called while the class lock is held.
            msLogger.doLog(line);
        }
    }

    public static synchronized void v(String TAG, String message, Throwable ex, Object... objects) {
        doLog(LogLevel.Verbose, TAG, message, ex, objects);
    }

    public static synchronized void v(String TAG, String message, Object... objects) {
        doLog(LogLevel.Verbose, TAG, message, null, objects);
    }

    public static synchronized void d(String TAG, String message, Throwable ex, Object... objects) {
        doLog(LogLevel.Debug, TAG, message, ex, objects);
    }

    public static synchronized void d( String TAG, String message, Object... objects ) {
        doLog( LogLevel.Debug, TAG, message, null, objects );
    }

    public static synchronized void i( String TAG, String message, Throwable ex, Object... objects ) {
        doLog( LogLevel.Info, TAG, message, ex, objects );
    }

    public static synchronized void i( String TAG, String message, Object... objects ) {
        doLog( LogLevel.Info, TAG, message, null, objects );
    }

    public static synchronized void w( String TAG, String message, Throwable ex, Object... objects ){
        doLog( LogLevel.Warning, TAG, message, ex, objects );
    }

    public static synchronized void w( String TAG, String message, Object... objects ) {
        doLog( LogLevel.Warning, TAG, message, null, objects );
    }

    public static synchronized void e( String TAG, String message, Throwable ex, Object... objects ) { doLog( LogLevel.Error, TAG, message, ex, objects ); }
    public static synchronized void e( String TAG, String message, Object... objects ) { doLog( LogLevel.Error, TAG, message, null, objects ); }

    public static synchronized void exception( String TAG, Throwable ex ) {
        // Null is passed as the throwable so this line does not recurse into exception().
        doLog( LogLevel.Error, TAG, "Exception '%s' with message '%s'. Stack trace:\n%s\n*****************", null, ex.getClass().getName(), ex.getMessage(), getStackTrace( ex.getStackTrace() ) );
    }

    /**
     * Writes each frame on its own tab-indented line; a null array gives an empty string.
     */
    private static String getStackTrace( StackTraceElement[] stackTrace )
    {
        StringBuilder sb = new StringBuilder();
        if ( null != stackTrace )
        {
            for ( StackTraceElement e : stackTrace )
            {
                sb.append( '\t' );
                sb.append( e.toString() );
                sb.append( '\n' );
            }
        }
        return sb.toString();
    }

    public enum LogLevel{  Verbose,Debug,Info,Warning,Error }

    public interface SpLogger
    {
        void doLog(LogLine logLine);
    }

    public static class LogLine
    {
        public final  LogLevel Level;
        public final String TAG;
        public final  String Message;
        public final long Time;

        /**
         * The time is taken when the line is built, not when it is written.
         */
        LogLine(LogLevel level, String tag, String message, Object... objects) {
            Level = level;
            Time = System.currentTimeMillis();
            TAG = null==tag ? "(NULL)" : tag;
            // Formatting happens only when arguments are given, so a message with a literal
            // percent sign and no arguments is kept as is.
            if (null!=objects&&objects.length>0)
                message = String.format(message, objects);
            // A null tag or message becomes "(NULL)".
            Message = null==message ? "(NULL)" : message;
        }
    }
}
