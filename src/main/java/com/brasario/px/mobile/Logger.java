package com.brasario.px.mobile;

import android.util.Log;

/**
 * Writes the SDK's messages to android.util.Log under one tag; sub-logs extend the tag.
 */
public class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    Logger subLog(String name) {
        // A sub-log named "Editor" under "BrasarioPX" writes with the tag "BrasarioPX-Editor".
        return new Logger(tag + "-" + name);
    }

    /**
     * The message is formatted only when arguments are given, so a plain message may hold '%'.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    /**
     * The throwable is passed to Log.e, so its stack trace is logged with the message.
     */
    public void error(Throwable throwable, String format, Object... args) {
        Log.e(tag, format(format, args), throwable);
    }
}
