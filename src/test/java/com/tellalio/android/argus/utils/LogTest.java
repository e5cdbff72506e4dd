/*
 * Each test sets levels and installs a logger named "test" that records into mLogged, then checks
 * what the Log methods let through; tearDown installs a no-op logger under the same name and sets
 * the level back to verbose, while the stack-trace level is left as a test set it.
 */
package com.tellalio.android.argus.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final List<String> mLogged = new ArrayList<>();

    @After
    public void tearDown() {
        Log.setLogger("test", (level, tag, message, throwable) -> { });
        Log.setLoggableLevel(Log.LOG_LEVEL_VERBOSE);
    }

    @Test
    public void messagesBelowTheLoggableLevelAreDropped() {
        // Stack-trace output is off; the recording logger ignores the throwable in any case.
        Log.setLoggableStackTraceLevel(Log.LOG_LEVEL_NONE);
        Log.setLoggableLevel(Log.LOG_LEVEL_WARN);
        Log.setLogger("test", (level, tag, message, throwable) -> mLogged.add(level + ":" + tag + ":" + message));
        Log.d("tag", "debug");
        Log.w("tag", "warning");
        Log.e("tag", null, null);
        // Debug is dropped below WARN; the warning is recorded at level 5, and the error with a
        // null message at level 6 with an empty message.
        assertEquals("[5:tag:warning, 6:tag:]", mLogged.toString());
    }

    @Test
    public void levelsAreClampedToVerboseAndNone() {
        // A level of 0 lies below verbose and is raised to it.
        Log.setLoggableLevel((byte) 0);
        assertEquals(Log.LOG_LEVEL_VERBOSE, Log.getLoggableLevel());
        // A level of 100 becomes none, so even wtf is dropped and nothing is recorded.
        Log.setLoggableLevel((byte) 100);
        Log.setLogger("test", (level, tag, message, throwable) -> mLogged.add(message));
        Log.wtf("tag", "assert");
        assertEquals(0, mLogged.size());
    }
}
