package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import analyticsserver.AnalyticsServer;

import com.norvato.sdk.analytics.AppEventMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * Keys carry a type suffix (_s, _l). The asserts below expect them to arrive as "name" and
     * "duration", without it.
     */
    static Bundle params(String key, Object value) {
        Bundle b = new Bundle();
        b.putString("name_s", "level1");
        if (value instanceof Long) {
            b.putLong(key, (Long) value);
        } else {
            b.putString(key, (String) value);
        }
        return b;
    }

    @Test
    public void trackedEventsArriveAndBadOnesAreDropped() throws Exception {
        XsdaSDK.track(1001); // before initSDK: does nothing and breaks nothing
        AnalyticsServer server = Sdk.start(null);
        // the daily check runs twice before the events
        AppEventMonitor.Holder.instance.core.handler.sendEmptyMessage(6);
        AppEventMonitor.Holder.instance.core.handler.sendEmptyMessage(6);

        XsdaSDK.track(1003, params("duration_l", 1200L));
        XsdaSDK.track(1004, params("duration_l", 5L));
        XsdaSDK.track(1005, params("duration_l", "text"));
        XsdaSDK.track(1007);
        // 1007 is tracked last, so its arrival is used as the sign that the earlier events have
        // either been sent or dropped.
        Wait.until(() -> server.events.stream().anyMatch(e -> e.id.equals("1007")));

        // The prefix filter would also catch 1001. A count of 2 therefore proves that the pre-init
        // call, 1004 and 1005 all stayed out.
        List<AnalyticsServer.Event> mine = server.events.stream()
                .filter(e -> e.id.startsWith("100")).collect(Collectors.toList());
        assertEquals(2, mine.size());
        AnalyticsServer.Event first = mine.get(0);
        assertEquals("1003", first.id);
        assertEquals("xsda_def", first.module);
        assertEquals("level1", first.params.get("name"));
        // The duration comes back through JSON parsing, so it is read as a Number rather than as a
        // fixed boxed type.
        assertEquals(1200, ((Number) first.params.get("duration")).intValue());
        // 1007 was tracked with no Bundle, so its params decode to an empty map.
        assertTrue(mine.get(1).params.isEmpty());
        server.stop();
    }
}
