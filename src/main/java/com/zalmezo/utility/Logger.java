/*
 * Wraps android.util.Log with a per-instance tag, a module prefix and a minimum level, all fixed
 * when the Logger is created. Each print method compares its own priority with that level and, if
 * it passes, joins its arguments into one message. The static get overloads fill in DEFAULT_TAG,
 * DEFAULT_LEVEL or a class's simple name for whatever the caller leaves out.
 */
package com.zalmezo.utility;

import android.util.Log;

import androidx.annotation.NonNull;

public class Logger {

    @NonNull
    public static String DEFAULT_TAG = "VHD";

    /**
     * Read only inside get when a Logger is built, so changing it later leaves existing Loggers at
     * their old threshold.
     */
    public static int DEFAULT_LEVEL = 3;

    /**
     * These are the same numbers as android.util.Log's priorities. A call is printed when its
     * constant is at or above the logger's level: with level 3, v is dropped and d through e are
     * printed.
     */
    public static final int LEVEL_VERBOSE = 2;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARN = 5;
    public static final int LEVEL_ERROR = 6;

    private final @NonNull String tag;
    private final @NonNull String module;
    private final int level;

    private Logger(@NonNull final String tag, @NonNull String module, int level) {
        this.tag = tag;
        this.module = module;
        this.level = level;
    }

    /**
     * Appends the parts with no separator, and nulls become "null". Example: module "HttpRequest"
     * with ("requestAsync", ", url: ", "x") gives "HttpRequest - requestAsync, url: x".
     */
    private String getLogText(Object[] objs) {
        final StringBuilder builder = new StringBuilder();
        builder.append(module).append(" - ");
        for (Object obj : objs) builder.append(obj);
        return builder.toString();
    }

    public void v(Object... objs) {
        if (level <= LEVEL_VERBOSE) {
            Log.v(tag, getLogText(objs));
        }
    }

    public void d(Object... objs) {
        if (level <= LEVEL_DEBUG) {
            Log.d(tag, getLogText(objs));
        }
    }

    public void i(Object... objs) {
        if (level <= LEVEL_INFO) {
            Log.i(tag, getLogText(objs));
        }
    }

    public void w(Object... objs) {
        if (level <= LEVEL_WARN) {
            Log.w(tag, getLogText(objs));
        }
    }

    public void e(Object... objs) {
        if (level <= LEVEL_ERROR) {
            Log.e(tag, getLogText(objs));
        }
    }

    public static Logger get(@NonNull String tag, @NonNull String module, int level) {
        return new Logger(tag, module, level);
    }

    public static Logger get(@NonNull String tag, @NonNull String module) {
        return get(tag, module, DEFAULT_LEVEL);
    }

    public static Logger get(@NonNull String module, int level){
        return get(DEFAULT_TAG, module, level);
    }

    /**
     * A String argument picks this overload rather than get(Object), so the text itself becomes
     * the module name.
     */
    public static Logger get(@NonNull String module){
        return get(DEFAULT_TAG, module, DEFAULT_LEVEL);
    }

    public static <T> Logger get(@NonNull Class<T> module){
        return get(DEFAULT_TAG, module.getSimpleName(), DEFAULT_LEVEL);
    }

    public static Logger get(@NonNull Object module, int level){
        return get(module.getClass().getSimpleName(), level);
    }

    /**
     * Uses the runtime class, so a subclass instance is labelled with the subclass's simple name.
     */
    public static Logger get(@NonNull Object module){
        return get(module.getClass().getSimpleName(), DEFAULT_LEVEL);
    }


}
