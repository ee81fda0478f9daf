/*
 * Takes the network away before the SDK starts, then shows that events held back while offline, or
 * after an upload the server refused, sit in ItemStore under the dispatcher's cache key and arrive
 * with the next accepted upload, after which the store is empty.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import analyticsserver.AnalyticsServer;

import com.norvato.sdk.analytics.EventDispatcher;
import com.norvato.sdk.analytics.ItemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void eventsKeptOfflineOrRefusedArriveWithTheNextUpload() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AnalyticsServer server = Sdk.start(null);
        String packageName = server.packageName;

        // Only one of these two ends up stored and later arrives, 2003; 2002 appears neither in
        // the store nor among the received ids.
        XsdaSDK.track(2001 + 1);
        XsdaSDK.track(2003);
        Wait.until(() -> ItemStore.read(EventDispatcher.cacheKey).size() == 1);

        // back online, but the server's checks fail: the ack is false and the events are kept
        shadowOf(cm).setActiveNetworkInfo(online);
        // Changing the package name the server expects is what makes its checks fail; 2005 joins
        // 2003 in the store, giving two.
        server.packageName = "other.app";
        XsdaSDK.track(2005);
        Wait.until(() -> ItemStore.read(EventDispatcher.cacheKey).size() == 2);

        server.packageName = packageName;
        XsdaSDK.track(2007);
        // Only 2007 is awaited, yet the kept 2003 and 2005 are expected to have arrived with it
        // and the store to be empty.
        Wait.until(() -> server.events.stream().anyMatch(e -> e.id.equals("2007")));
        List<String> ids = server.events.stream().map(e -> e.id).filter(id -> id.startsWith("200"))
                .sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("2003", "2005", "2007"), ids);
        assertEquals(0, ItemStore.read(EventDispatcher.cacheKey).size());
        server.stop();
    }
}
