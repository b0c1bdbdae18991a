/*
 * Installs a Messenger whose handler records each message's text, then sets the threshold through
 * an int round trip. It logs one line per level and idles the main looper so the queued messages
 * are handled before the assertion. tearDown turns messenger logging off and resets the level, so
 * later tests start from the default.
 */
package com.sytetix.library.logging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Logger passes a message when its level is at least the threshold, which it compares through
 * Level.value(); a threshold stored as an int comes back through Level.createFromInt.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerLevelTest {

    private final List<String> received = new ArrayList<String>();

    @After
    public void tearDown() {
        Logger.disableMessengerLogging();
        Logger.resetLevel();
    }

    @Test
    public void storedThresholdFiltersLowerLevels() {
        // The handler runs on the main looper, so its messages wait in that queue until the looper
        // is idled below.
        Logger.enableMessengerLogging(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.getData().getString(
                        SytetixLogMessage.Type.LogMessageWithLevelAndSource.Fields.Message));
            }
        }));
        // As SytetixService restores the "loggingLevel" preference.
        Logger.setLevel(Level.createFromInt(Level.DEBUG.value()));

        Logger.trace("src", "trace");
        Logger.debug("src", "debug");
        Logger.info("src", "info");
        Logger.error("src", "error");
        // Runs the queued messages so that received is complete before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // The first line is "messenger logging enabled", sent before the threshold was set.
        assertEquals("[messenger logging enabled, debug, info, error]", received.toString());
    }
}
