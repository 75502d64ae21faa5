/*
 * Checks that Logging's log, logError and logWarning calls reach android.util.Log, as captured by
 * ShadowLog, only between enableDebugging and disableDebugging.
 */
package com.renratia;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @After
    public void tearDown() {
        // Turns debugging off after each test, so an enabled state cannot leak into later tests.
        Logging.disableDebugging();
    }

    @Test
    public void writesOnlyWhileDebuggingIsEnabled() {
        Logging.log("T", "hidden");
        Logging.enableDebugging();
        Logging.log("T", "shown");
        Logging.logError("T", "failed");
        Logging.disableDebugging();
        Logging.logWarning("T", "hidden again");

        // Only the two calls made while debugging was on appear, in the order they were made.
        assertEquals(List.of("shown", "failed"),
                ShadowLog.getLogsForTag("T").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
