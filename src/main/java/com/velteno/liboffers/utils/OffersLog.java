package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * Every method returns the android.util.Log result, or 0 when the message is suppressed.
 */
public class OffersLog {

    // When enabled, log messages are prefixed with the current thread
    private static final boolean ENABLE_THREAD_LOGGING = false;

	private OffersLog() {
	}

    /**
     * Writes a log message when the message will be used to help the customer
     * debug anything the public API.  The logging is forced on in this method.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return An Int value.
     */
    public static int publicAPI(String tag, String msg) {
        // Ignores all flags and always logs at info level.
        return Log.i(tag, msg);
    }

    /**
     * Verbose logging, disabled by default.
     *
     * @see {@link #v(String, String, boolean)}
     * @return An int value.
     */
    public static int v(String tag, String msg) {
        // Off while ENABLE_THREAD_LOGGING is false; use the three-argument overload to log
        // regardless.
        return v(tag, msg, ENABLE_THREAD_LOGGING, false);
    }

    /**
     * The lowest priority for logging.  Verbose logging.
     *
     * @param tag The tag to help tracking this log line.
     * @param msg Message to pass through the log channel.
     * @param enabled The flag to use so an 'enabled' check does not need to be made every time
     * @return The result of the log call, or 0 when disabled.
     */
    public static int v(String tag, String msg, boolean enabled) {
        return v(tag, msg, enabled, false);
    }

    public static int v(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
        int res = 0;
        if (enabled) {
            // Either the constant or the per-call flag adds the prefix, for example
            // "Thread[main,5,main] msg".
            if (ENABLE_THREAD_LOGGING || enableThreadLogging) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            res = Log.v(tag, msg);
        }
        return res;
    }

    /**
     * Writes a log message with the debug log level. Disabled by default.
     *
     * @see {@link #d(String, String, boolean)}
     * @return An Int value.
     */
    public static int d(String tag, String msg) {
        // Off while ENABLE_THREAD_LOGGING is false, so the OffersLog.d calls in UuidManager print
        // nothing by default.
        return d(tag, msg, ENABLE_THREAD_LOGGING, false);
    }

    /**
     * Debug level logging.
     *
     * @param tag The tag to help tracking this log line.
     * @param msg Message to pass through the log channel.
     * @param enabled The flag to use so an instance 'enabled' check does not need to be made every time.
     * @return The result of the log call, or 0 when disabled.
     */
    public static int d(String tag, String msg, boolean enabled) {
        return d(tag, msg, enabled, false);
    }

    public static int d(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
        int res = 0;
        if (enabled) {
            if (ENABLE_THREAD_LOGGING || enableThreadLogging) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            res = Log.d(tag, msg);
        }
        return res;
    }

    /**
     * Writes a log message with the info log level. Disabled by default.
     *
     * @see {@link #i(String, String, boolean)}
     * @return An Int value.
     */
    public static int i(String tag, String msg) {
        // Off while ENABLE_THREAD_LOGGING is false, like v and d.
        return i(tag, msg, ENABLE_THREAD_LOGGING, false);
    }

    /**
     * Info level logging.
     *
     * @param tag The tag to help tracking this log line.
     * @param msg Message to pass through the log channel.
     * @param enabled The flag to use so an instant 'enabled' check does not need to be made every time.
     * @return The result of the log call, or 0 when disabled.
     */
    public static int i(String tag, String msg, boolean enabled) {
        return i(tag, msg, enabled, false);
    }

    public static int i(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
        int res = 0;
        if (enabled) {
            if (ENABLE_THREAD_LOGGING || enableThreadLogging) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            res = Log.i(tag, msg);
        }
        return res;
    }

    /**
     * Writes a log message when the message will be used to help the customer
     * debug anything with the debug warning level.
     *
     * @see {@link #w(String, String, boolean)}
     * @return An int value.
     */
    public static int w(String tag, String msg) {
        // Warnings are always enabled. Here the constant only decides the thread prefix, unlike v,
        // d and i, where it gates output.
        return w(tag, msg, true, ENABLE_THREAD_LOGGING);
    }

    /**
     * Warnings in the log.
     *
     * @param tag The tag to help tracking this log line.
     * @param msg Message to pass through the log channel.
     * @param enabled The flag to use so an instant 'enabled' check does not need to be made every time.
     * @return The result of the log call, or 0 when disabled.
     */
    public static int w(String tag, String msg, boolean enabled) {
        return w(tag, msg, enabled, false);
    }

    public static int w(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
        int res = 0;
        if (enabled) {
            if (ENABLE_THREAD_LOGGING || enableThreadLogging) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            res = Log.w(tag, msg);
        }
        return res;
    }

    /**
     * Writes a log message when the message will be used to help the customer
     * debug anything with the debug error level.
     *
     * @see {@link #e(String, String, boolean)}
     * @return An int value.
     */
    public static int e(String tag, String msg) {
        // Errors are always enabled; the constant only decides the thread prefix.
        return e(tag, msg, true, ENABLE_THREAD_LOGGING);
    }

    /**
     * Error logging.
     *
     * @param tag The tag to help tracking this log line.
     * @param msg Message to pass through the log channel.
     * @param enabled The flag to use so an instant 'enabled' check does not need to be made every time.
     * @return The result of the log call, or 0 when disabled.
     */
    public static int e(String tag, String msg, boolean enabled) {
        return e(tag, msg, enabled, false);
    }

    public static int e(String tag, String msg, boolean enabled, boolean enableThreadLogging) {
        int res = 0;
        if (enabled) {
            if (ENABLE_THREAD_LOGGING || enableThreadLogging) {
                msg = Thread.currentThread().toString() + " " + msg;
            }
            res = Log.e(tag, msg);
        }
        return res;
    }
}
