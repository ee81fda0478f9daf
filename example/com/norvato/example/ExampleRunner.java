package com.norvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import analyticsserver.AnalyticsServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Runs the example host app under Robolectric against the analytics server stand-in: the app
 * starts the SDK, the main page is shown, paused and stopped, and the stand-in prints what it
 * decoded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {
    static AnalyticsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // before the app's onCreate starts the SDK
        server = new AnalyticsServer("com.norvato.sdk", 0);
        server.pointSdkHere();
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        for (int i = 0; i < 400 && !(server.events.stream().anyMatch(e -> e.id.equals("1001"))
                && server.reports.size() >= 1); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        server.stop();
        if (server.reports.isEmpty() || server.events.stream().noneMatch(e -> e.id.equals("1001"))) {
            throw new AssertionError("the stand-in did not get the example's event and report");
        }
    }
}
