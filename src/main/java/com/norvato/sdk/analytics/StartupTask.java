/*
 * Runs the background startup work queued by initSDK. Every process loads the ad id, but only the
 * main process goes on. Before an id is stored, it tries the Install Referrer service when the
 * library class is present and the bind permission is granted, then submits a "start" report and
 * registers the retry receiver. Once an id exists, the receiver is registered only if no update
 * marker is stored or the marker matches the current version code.
 */
package com.norvato.sdk.analytics;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;

public final class StartupTask implements Runnable {

    @Override
    public void run() {
        new AdIdFetcher(ProcessInfo.appContext).loadAdId();
        if (!ProcessInfo.isMainProcess()) {
            return;
        }

        DeviceIds.getDeviceId();

        if (!AppStorage.hasXsdaId()) {
            Application app = ProcessInfo.appContext;
            boolean supportsReferrer = false;
            try {
                // Probing the class first lets apps without the Install Referrer library skip the
                // builder instead of failing on a missing class; any Throwable is swallowed for
                // the same reason.
                Class.forName("com.android.installreferrer.api.InstallReferrerClient");
                supportsReferrer = DeviceUtils.checkPermission(app,
                        "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE") == PackageManager.PERMISSION_GRANTED;
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {
            }
            if (supportsReferrer) {
                ReferrerListener listener = new ReferrerListener();
                listener.referrerClient = InstallReferrerClient.newBuilder(app).build();
                try {
                    // Connection setup failures are ignored, and the "start" report below goes out
                    // without waiting for the referrer.
                    listener.referrerClient.startConnection(listener);
                } catch (Exception e) {
                }
            }
            ReportTask.submit("start", false);
            RetryReceiver.register(ProcessInfo.appContext);
        } else {
            // Example: a stored marker of 42 with current version code 42 registers the receiver;
            // with version code 43 it does not.
            long hadUpdated = AppStorage.getLong("xspk_last_last_update_ins_vc", 0L);
            if (hadUpdated == 0 || AppInfoCache.getVersionCode(ProcessInfo.appContext) == hadUpdated) {
                RetryReceiver.register(ProcessInfo.appContext);
            }
        }
    }

}
