/*
 * Fakes the install referrer and advertising id services in Robolectric's package manager and
 * checks what the SDK keeps from them. The referrer test installs the store package, registers the
 * referrer service with its bind action, grants the bind permission and supplies a ReferrerService
 * binder, all before Sdk.start, so the SDK's own connection reads utm_source=first. A fresh
 * ReferrerListener then connects to a second binder. The ad id test loads once with nothing
 * installed, then again with both packages and a bound AdIdService.
 */
package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import analyticsserver.AnalyticsServer;

import com.android.installreferrer.api.InstallReferrerClient;
import com.norvato.sdk.analytics.AdIdFetcher;
import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.ReferrerListener;

import devices.AdIdService;
import devices.ReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    static final ComponentName REFERRER = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /**
     * Installs a minimal enabled package under the given name; versionCode and the long version
     * code are both set so either accessor returns the same number.
     */
    static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 80837300;
        info.setLongVersionCode(80837300);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void firstInstallReferrerIsStoredOnceAndReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.android.vending");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).grantPermissions("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER,
                new ReferrerService("utm_source=first", 100L, 200L));
        AnalyticsServer server = Sdk.start(null);
        // Stored values are checked only after the report with reason "referrer" has arrived.
        Wait.until(() -> server.reports.stream().anyMatch(r -> r.reason.equals("referrer")));
        AppStorage.ReferrerData data = AppStorage.getReferrerData();
        assertEquals("utm_source=first", data.referrerData);
        assertEquals(100L, data.clickTime);
        assertEquals(200L, data.beginTime);
        assertEquals(1L, AppStorage.getLong("xspk_chl_c_cge_c", 0));

        // a later referrer is not stored again
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER,
                new ReferrerService("utm_source=second", 300L, 400L));
        ReferrerListener again = new ReferrerListener();
        again.referrerClient = InstallReferrerClient.newBuilder(app).build();
        again.referrerClient.startConnection(again);
        Wait.until(() -> !again.referrerClient.isReady());
        // After the second connection the first referrer and the count of 1 under this key remain,
        // so the later referrer did not overwrite them.
        assertEquals("utm_source=first", AppStorage.getReferrerData().referrerData);
        assertEquals(1L, AppStorage.getLong("xspk_chl_c_cge_c", 0));
        server.stop();
    }

    @Test
    public void adIdComesFromTheAdIdServiceWhenPlayServicesArePresent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdIdFetcher fetcher = new AdIdFetcher(app);
        fetcher.loadAdId();
        // With neither the store nor Play services installed, loading leaves the id empty.
        assertEquals("", AdIdFetcher.advertisingId);

        install(app, "com.android.vending");
        install(app, "com.google.android.gms");
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        // Binding to the ad id start action in the Play services package is answered by an
        // AdIdService returning ad-123 with limit tracking on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdIdService"), new AdIdService("ad-123", true));
        fetcher.loadAdId();
        // The id is polled for, as it may arrive after loadAdId returns.
        Wait.until(() -> "ad-123".equals(AdIdFetcher.advertisingId));
        assertTrue(AdIdFetcher.limitAdTracking);
    }
}
