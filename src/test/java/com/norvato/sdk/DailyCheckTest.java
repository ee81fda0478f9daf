package com.norvato.sdk;

import static org.junit.Assert.assertEquals;

import com.norvato.sdk.analytics.AppEventMonitor;
import com.norvato.sdk.analytics.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckTest {

    static int dailyCheck() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AppEventMonitor.Holder.instance.core.handler.sendEmptyMessage(6);
        AppEventMonitor.Holder.instance.core.handler.post(done::countDown);
        done.await();
        return PrefsHelper.getPrefs().getInt("_h_f_s_s_k", 0);
    }

    @Test
    public void dailyCheckCountsTwiceADayAndStartsOver() throws Exception {
        Sdk.start(null);
        Wait.until(() -> dailyCheck() > 0);
        dailyCheck();
        assertEquals(2, dailyCheck());
        // a new day starts over
        PrefsHelper.putLongValue("_h_f_d_s_k", 1L);
        assertEquals(1, dailyCheck());
        assertEquals(2, dailyCheck());
        // and so do six hours
        PrefsHelper.putLongValue("t_u_e_i_s_k", System.currentTimeMillis() - 7 * 3600_000L);
        assertEquals(1, dailyCheck());
    }
}
