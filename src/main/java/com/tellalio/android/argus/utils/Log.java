/*
 * Static logging facade: every v, d, i, w, e and wtf overload funnels into callLogger. callLogger
 * drops messages below a configurable level, fills in a default tag and an empty message for
 * nulls, appends any throwable's stack trace, optionally prefixes the caller's class, method and
 * line, and writes to android.util.Log. The same message then goes to each Logger registered with
 * setLogger, for example a JavaLoggerWrapper that maps levels onto java.util.logging through
 * LOG_LEVEL_TO_LOGGER_LEVEL. Thresholds, the default tag and the frame depth are process-wide
 * volatile statics, and the logger map is guarded by synchronizing on itself.
 */
package com.tellalio.android.argus.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

public final class Log {

    public static final byte LOG_LEVEL_VERBOSE = android.util.Log.VERBOSE;
    public static final byte LOG_LEVEL_DEBUG = android.util.Log.DEBUG;
    public static final byte LOG_LEVEL_INFO = android.util.Log.INFO;
    public static final byte LOG_LEVEL_WARN = android.util.Log.WARN;
    public static final byte LOG_LEVEL_ERROR = android.util.Log.ERROR;
    public static final byte LOG_LEVEL_ASSERT = android.util.Log.ASSERT;
    /**
     * One above ASSERT, so setLoggableLevel(LOG_LEVEL_NONE) silences every v, d, i, w, e and wtf
     * call, since their levels are at most ASSERT.
     */
    public static final byte LOG_LEVEL_NONE = LOG_LEVEL_ASSERT + 1;

    /**
     * Minimum level at which callLogger prefixes messages with the caller's class, method and
     * line; VERBOSE by default, so every logged message gets the prefix.
     */
    private volatile static byte sLoggableStackTrackLevel = LOG_LEVEL_VERBOSE;
    private volatile static byte sLoggableLevel = LOG_LEVEL_VERBOSE;

    /**
     * Translates android.util.Log levels to java.util.logging levels for JavaLoggerWrapper; ASSERT
     * and ERROR both become SEVERE, and levels 0 and 1, below VERBOSE, become FINEST.
     */
    private final static java.util.HashMap<Byte, Level> LOG_LEVEL_TO_LOGGER_LEVEL
            = new java.util.HashMap<>();
    static {
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_ASSERT, Level.SEVERE);
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_DEBUG, Level.FINE);
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_ERROR, Level.SEVERE);
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_INFO, Level.INFO);
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_VERBOSE, Level.FINER);
        LOG_LEVEL_TO_LOGGER_LEVEL.put(LOG_LEVEL_WARN, Level.WARNING);
        LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 0, Level.FINEST);
        LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 1, Level.FINEST);
    }

    public static interface Logger {
        void log(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable);
    }

    /**
     * A null logger is rejected at construction, so log can use it without a check.
     */
    public static class JavaLoggerWrapper implements Logger {

        private java.util.logging.Logger mJavaLogger;

        public JavaLoggerWrapper(java.util.logging.Logger javaLogger) {
            if (null == javaLogger) {
               throw new NullPointerException("Java logger cannot be null!");
            }
            mJavaLogger = javaLogger;
        }

        @Override
        public void log(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable) {
            // The message and the throwable both go to the Java logger. When called from
            // callLogger, the message may already contain the throwable's stack trace.
            mJavaLogger.logp(LOG_LEVEL_TO_LOGGER_LEVEL.get(aLogLevel), aTag, "", aMessage, aThrowable);
        }
    }

    /**
     * Extra loggers by key; every read and write synchronizes on this map, and callLogger holds
     * the lock while calling each logger.
     */
    private static final HashMap<String, Logger> sLoggers = new HashMap<>();

    private static volatile String sDefaultTag = "Logger";

    /**
     * Index of the stack frame that the get helpers read from the array captured inside
     * callLogger. A direct call to callLogger, made without going through an overload, has one
     * frame fewer in between, so the same index lands one frame further up the caller's stack.
     */
    private volatile static byte sDepth = 4;

    /**
     * A null tag restores the built-in default, Logger.
     */
    public static void setDefaultTag(String aDefaultTag) {
        sDefaultTag = (null == aDefaultTag ? "Logger" : aDefaultTag);
    }

    public static String getDefaultTag() {
        return sDefaultTag;
    }

    /**
     * Clamps to the range VERBOSE to NONE: for example, 0 becomes VERBOSE (2) and 20 becomes NONE
     * (8).
     */
    public static void setLoggableLevel(byte aLoggableLevel) {
        if (aLoggableLevel < Log.LOG_LEVEL_VERBOSE) {
            aLoggableLevel = Log.LOG_LEVEL_VERBOSE;
        } else if (aLoggableLevel > Log.LOG_LEVEL_NONE) {
            aLoggableLevel = Log.LOG_LEVEL_NONE;
        }
        sLoggableLevel = aLoggableLevel;
    }

    public static byte getLoggableLevel() {
        return sLoggableLevel;
    }

    /**
     * Same clamping as setLoggableLevel; LOG_LEVEL_NONE turns the caller prefix off for every
     * overload.
     */
    public static void setLoggableStackTraceLevel(byte aLoggableStackTraceLevel) {
        if (aLoggableStackTraceLevel < Log.LOG_LEVEL_VERBOSE) {
            aLoggableStackTraceLevel = Log.LOG_LEVEL_VERBOSE;
        } else if (aLoggableStackTraceLevel > Log.LOG_LEVEL_NONE) {
            aLoggableStackTraceLevel = Log.LOG_LEVEL_NONE;
        }
        sLoggableStackTrackLevel = aLoggableStackTraceLevel;
    }

    public static byte getLoggableStackTraceLevel() {
        return sLoggableStackTrackLevel;
    }

    /**
     * True when the level is at or above the threshold; with the default VERBOSE threshold every
     * level passes.
     */
    public static boolean isLevelLoggable(byte aLogLevel) {
        return aLogLevel >= sLoggableLevel;
    }

    public static boolean isStackTraceLoggable(byte aLogLevel) {
        return aLogLevel >= sLoggableStackTrackLevel;
    }

    public static void v(String aMessage) {
        callLogger(Log.LOG_LEVEL_VERBOSE, sDefaultTag, aMessage, null);
    }

    public static void v(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_VERBOSE, sDefaultTag, null, aThrowable);
    }

    public static void v(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_VERBOSE, aTag, aMessage, null);
    }

    public static void v(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_VERBOSE, aTag, null, aThrowable);
    }

    public static void v(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_VERBOSE, aTag, aMessage, aThrowable);
    }

    /**
     * A logger under an existing key replaces it; a null logger is ignored, leaving any current
     * entry in place.
     */
    public static void setLogger(String key, Logger logger) {
        synchronized (sLoggers) {
            if (null != logger) {
                sLoggers.put(key, logger);
            }
        }
    }

    public static void d(String aMessage) {
        callLogger(Log.LOG_LEVEL_DEBUG, sDefaultTag, aMessage, null);
    }

    public static void d(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_DEBUG, sDefaultTag, null, aThrowable);
    }

    public static void d(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_DEBUG, aTag, aMessage, null);
    }

    public static void d(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_DEBUG, aTag, null, aThrowable);
    }

    public static void d(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_DEBUG, aTag, aMessage, aThrowable);
    }

    public static void i(String aMessage) {
        callLogger(Log.LOG_LEVEL_INFO, sDefaultTag, aMessage, null);
    }

    public static void i(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_INFO, sDefaultTag, null, aThrowable);
    }

    public static void i(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_INFO, aTag, aMessage, null);
    }

    public static void i(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_INFO, aTag, null, aThrowable);
    }

    public static void i(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_INFO, aTag, aMessage, aThrowable);
    }

    public static void w(String aMessage) {
        callLogger(Log.LOG_LEVEL_WARN, sDefaultTag, aMessage, null);
    }

    public static void w(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_WARN, sDefaultTag, null, aThrowable);
    }

    public static void w(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_WARN, aTag, aMessage, null);
    }

    public static void w(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_WARN, aTag, null, aThrowable);
    }

    public static void w(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_WARN, aTag, aMessage, aThrowable);
    }

    public static void e(String aMessage) {
        callLogger(Log.LOG_LEVEL_ERROR, sDefaultTag, aMessage, null);
    }

    public static void e(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ERROR, sDefaultTag, null, aThrowable);
    }

    public static void e(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_ERROR, aTag, aMessage, null);
    }

    public static void e(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ERROR, aTag, null, aThrowable);
    }

    public static void e(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ERROR, aTag, aMessage, aThrowable);
    }

    public static void wtf(String aMessage) {
        callLogger(Log.LOG_LEVEL_ASSERT, sDefaultTag, aMessage, null);
    }

    public static void wtf(Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ASSERT, sDefaultTag, null, aThrowable);
    }

    public static void wtf(String aTag, String aMessage) {
        callLogger(Log.LOG_LEVEL_ASSERT, aTag, aMessage, null);
    }

    public static void wtf(String aTag, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ASSERT, aTag, null, aThrowable);
    }

    public static void wtf(String aTag, String aMessage, Throwable aThrowable) {
        callLogger(Log.LOG_LEVEL_ASSERT, aTag, aMessage, aThrowable);
    }

    public static void callLogger(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable) {

        // Clamps out-of-range levels the same way the setters do, so the threshold checks see a
        // value from VERBOSE to NONE.
        if (aLogLevel < Log.LOG_LEVEL_VERBOSE) {
            aLogLevel = Log.LOG_LEVEL_VERBOSE;
        } else if (aLogLevel > Log.LOG_LEVEL_NONE) {
            aLogLevel = Log.LOG_LEVEL_NONE;
        }
        try {
            if (Log.isLevelLoggable(aLogLevel)) {
                if (null == aTag) {
                    aTag = sDefaultTag;
                }
                if (null == aMessage) {
                    aMessage = "";
                }
                // The stack trace is appended to the message text, and the throwable itself is
                // still passed on to each registered logger.
                if (null != aThrowable) {
                    aMessage += "\n" + android.util.Log.getStackTraceString(aThrowable);
                }
                // Any failure while building the caller prefix, such as sDepth lying past the end
                // of the captured stack, is swallowed, and the message goes out without the
                // prefix.
                if (Log.isStackTraceLoggable(aLogLevel)) {
                    try {
                        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
                        aMessage = Log.getTrace(ste) + aMessage;
                    } catch (Throwable t) {
                    }
                }
                // The platform log is written first; registered loggers then receive the same tag,
                // the already prefixed message and the original throwable.
                android.util.Log.println(aLogLevel, aTag, aMessage);
                synchronized (sLoggers) {
                    Collection<Logger> loggers = sLoggers.values();
                    for (Logger logger : loggers) {
                        logger.log(aLogLevel, aTag, aMessage, aThrowable);
                    }
                }
            }
        } catch (Throwable t) {
            // Anything thrown above, including by a registered logger, is reported to every
            // registered logger at ASSERT with an empty message; an exception thrown inside this
            // loop propagates to the caller.
            synchronized (sLoggers) {
                Collection<Logger> loggers = sLoggers.values();
                for (Logger logger : loggers) {
                    logger.log(Log.LOG_LEVEL_ASSERT, aTag, "", t);
                }
            }
        }

    }

    /**
     * Formats the frame at sDepth as class, method and line in brackets followed by a space, such
     * as [MainActivity][onCreate][42].
     */
    protected static String getTrace(StackTraceElement[] aStackTraceElement) {
        return "[" + getClassName(aStackTraceElement) + "]" + "["
                + getMethodName(aStackTraceElement) + "]" + "["
                + getLineNumber(aStackTraceElement) + "] ";
    }

    protected static String getClassPackage(StackTraceElement[] aStackTraceElement) {
        return aStackTraceElement[sDepth].getClassName();
    }

    /**
     * Keeps only the text after the last dot, so a.b.Foo$1 becomes Foo$1.
     */
    protected static String getClassName(StackTraceElement[] aStackTraceElement) {
        String[] temp = aStackTraceElement[sDepth].getClassName().split("\\.");
        return temp[temp.length - 1];
    }

    protected static String getMethodName(StackTraceElement[] aStackTraceElement) {
        return aStackTraceElement[sDepth].getMethodName();
    }

    protected static int getLineNumber(StackTraceElement[] aStackTraceElement) {
        return aStackTraceElement[sDepth].getLineNumber();
    }
}
