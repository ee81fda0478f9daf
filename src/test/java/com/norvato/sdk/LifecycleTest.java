/*
 * Drives a bare Host activity through Robolectric's lifecycle against the test AnalyticsServer and
 * checks event 84019829, whose from_source is "init" at first start and "front" only after more
 * than 30 seconds away, and event 67293045, which carries the usage total. awayFor makes time in
 * the background pass by idling the dispatcher's looper and backdating each registered
 * ActivityLifecycleTracker's lastStopTime. Both helpers are shared with DailyCheckTest.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import analyticsserver.AnalyticsServer;

import com.norvato.sdk.analytics.ActivityLifecycleTracker;
import com.norvato.sdk.analytics.AppEventMonitor;
import com.norvato.sdk.analytics.PrefsHelper;
import com.norvato.sdk.analytics.UsageReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    public static class Host extends Activity {
    }

    /**
     * Lists from_source of every 84019829 event in arrival order, so tests can check both which
     * values came and their order.
     */
    static List<String> sources(AnalyticsServer server) {
        return server.events.stream().filter(e -> e.id.equals("84019829"))
                .map(e -> (String) e.params.get("from_source")).collect(Collectors.toList());
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The app stays in the background for the given seconds: the session reset and the stop time. */
    static void awayFor(int seconds) throws Exception {
        // Idling the dispatcher's looper runs its delayed messages up to that many seconds ahead;
        // for 30 or more the test also waits until sessionReported is cleared, while under 30 that
        // condition passes at once.
        shadowOf(AppEventMonitor.Holder.instance.core.handler.getLooper()).idleFor(Duration.ofSeconds(seconds));
        Wait.until(() -> !ActivityLifecycleTracker.sessionReported || seconds < 30);
        // The trackers are found among the application's registered lifecycle callbacks by
        // reflection, and lastStopTime is set back by the seconds away so the next start measures
        // that gap.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        for (Object c : callbacks) {
            if (c instanceof ActivityLifecycleTracker) {
                ((ActivityLifecycleTracker) c).lastStopTime = System.currentTimeMillis() - seconds * 1000L;
            }
        }
    }

    @Test
    public void initFrontAndUsageTotal() throws Exception {
        AnalyticsServer server = Sdk.start(null);
        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        Wait.until(() -> sources(server).contains("init"));
        assertEquals(Host.class.getCanonicalName(), server.events.stream()
                .filter(e -> e.id.equals("84019829")).findFirst().get().params.get("name"));

        // two seconds in the foreground, then away for 29 s: no "front"
        idle(2);
        host.pause().stop();
        String process = server.packageName;
        // The total is kept per package, under the package name followed by _s_c_t_s_k, and must
        // hold the two seconds just spent in front.
        Wait.until(() -> PrefsHelper.getPrefs().getLong(process + "_s_c_t_s_k", 0) >= 2000);
        idle(4);
        Wait.until(() -> PrefsHelper.getPrefs().getLong("_h_f_d_s_k", 0) != 0); // the daily check ran
        awayFor(29);
        host.start().stop();
        // away for more than 30 s: "front"
        awayFor(31);
        host.start().resume();
        Wait.until(() -> sources(server).contains("front"));
        // Exactly two values in this order: the 29-second gap added none.
        assertEquals(java.util.Arrays.asList("init", "front"), sources(server));

        // the usage total is reported as "avd" at the next init, then cleared
        PrefsHelper.putLongValue("u_a_f_t_s_k", 0); // the last report was long ago
        Wait.until(() -> !AppEventMonitor.Holder.instance.core.sending.get()); // the last upload ended
        // Posting a UsageReporter to the dispatcher's handler runs the report directly, with the
        // last report time zeroed so it is due.
        AppEventMonitor.Holder.instance.core.handler.post(new UsageReporter(AppEventMonitor.Holder.instance));
        Wait.until(() -> server.events.stream().anyMatch(e -> e.id.equals("67293045")));
        long duration = ((Number) server.events.stream().filter(e -> e.id.equals("67293045")).findFirst()
                .get().params.get("duration")).longValue();
        // The duration holds at least the two seconds of foreground time; the wait then uses -1 as
        // default so a cleared 0 is told apart from a missing key.
        assertTrue(duration >= 2000);
        Wait.until(() -> PrefsHelper.getPrefs().getLong(process + "_s_c_t_s_k", -1) == 0);

        // a total over four hours is dropped, and cleared too
        PrefsHelper.getEditor().putLong(process + "_s_c_t_s_k", 5 * 3600_000L).apply();
        PrefsHelper.putLongValue("u_a_f_t_s_k", 0);
        AppEventMonitor.Holder.instance.core.handler.post(new UsageReporter(AppEventMonitor.Holder.instance));
        Wait.until(() -> PrefsHelper.getPrefs().getLong(process + "_s_c_t_s_k", -1) == 0);
        assertEquals(1, server.events.stream().filter(e -> e.id.equals("67293045")).count());

    }
}
