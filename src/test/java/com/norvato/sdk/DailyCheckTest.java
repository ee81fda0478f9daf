/*
 * Drives the daily check straight through the dispatcher's handler and reads its counter from the
 * preferences, checking that a restart after the stored key is reset reports "across" and that the
 * counter caps at two until it starts over.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;

import com.norvato.sdk.analytics.AppEventMonitor;
import com.norvato.sdk.analytics.PrefsHelper;

import analyticsserver.AnalyticsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckTest {

    static int dailyCheck() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Message 6 and the posted countdown sit on the same handler queue, so await returns only
        // after message 6 was handled and the counter read below is current.
        AppEventMonitor.Holder.instance.core.handler.sendEmptyMessage(6);
        AppEventMonitor.Holder.instance.core.handler.post(done::countDown);
        done.await();
        return PrefsHelper.getPrefs().getInt("_h_f_s_s_k", 0);
    }

    @Test
    public void newDayIsAcrossAndDailyCheckCountsTwiceADay() throws Exception {
        AnalyticsServer server = Sdk.start(null);
        // a new GMT+8 day since the last start: "across"
        ActivityController<LifecycleTest.Host> host = Robolectric.buildActivity(LifecycleTest.Host.class).setup();
        host.pause().stop();
        Wait.until(() -> dailyCheck() > 0);
        // Overwriting this key with 1 before the restart is what makes that start report "across".
        PrefsHelper.putLongValue("_h_f_d_s_k", 1L);
        host.start();
        Wait.until(() -> LifecycleTest.sources(server).contains("across"));

        // the daily check starts over on the new day and counts at most two
        assertEquals(1, dailyCheck());
        assertEquals(2, dailyCheck());
        assertEquals(2, dailyCheck());
        // and so do six hours
        PrefsHelper.putLongValue("t_u_e_i_s_k", System.currentTimeMillis() - 7 * 3600_000L);
        assertEquals(1, dailyCheck());
    }
}
