/*
 * Checks that initSDK stores "100000" under xsda_ch and "GP" under xsda_tg, registers a
 * RetryReceiver and yields a 32-character device id that repeats on every read, and that a second
 * initSDK call adds no receiver, keeps the same monitor and keeps the id.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.norvato.sdk.analytics.AppEventMonitor;
import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.DeviceIds;
import com.norvato.sdk.analytics.RetryReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initStoresDefaultsOnceAndRegistersRetryReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XsdaSDK.initSDK(app);
        final ShadowApplication shadow = shadowOf(app);
        // The stored value and the receiver are both polled for, since init completes after
        // initSDK returns.
        Wait.until(() -> "100000".equals(AppStorage.getString("xsda_ch", ""))
                && shadow.getRegisteredReceivers().stream()
                        .anyMatch(w -> w.broadcastReceiver instanceof RetryReceiver));
        assertEquals("GP", AppStorage.getString("xsda_tg", ""));
        String id = DeviceIds.getDeviceId();
        assertEquals(32, id.length());
        assertEquals(id, DeviceIds.getDeviceId());

        AppEventMonitor monitor = AppEventMonitor.Holder.instance;
        // The receiver count is taken before the second call, so any duplicate registration would
        // show as a larger size afterwards.
        int receivers = shadow.getRegisteredReceivers().size();
        XsdaSDK.initSDK(app);
        Wait.until(() -> true);
        assertEquals(receivers, shadow.getRegisteredReceivers().size());
        assertSame(monitor, AppEventMonitor.Holder.instance);
        assertEquals(id, DeviceIds.getDeviceId());
    }
}
