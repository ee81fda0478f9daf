package com.norvato.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.norvato.sdk.analytics.ActivityLifecycleTracker;
import com.norvato.sdk.analytics.AppEventMonitor;
import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.AsyncExecutors;
import com.norvato.sdk.analytics.EventTracker;
import com.norvato.sdk.analytics.InitTask;
import com.norvato.sdk.analytics.ProcessInfo;
import com.norvato.sdk.analytics.StartupTask;

/**
 * Public entry point of the xsda SDK.
 */
public class XsdaSDK {

    /**
     * Volatile so a read from another thread sees the flag once initSDK has set it under the class
     * lock.
     */
    public static volatile boolean initialized = false;

    /**
     * Report the main page shown event and broadcast it to this app's receivers.
     */
    public static void mainPageShow() {
        EventTracker.forModule("XSDA")
                .logEvent(67297141, null);
        // Broadcast restricted to this app's own package.
        Context ctx = ProcessInfo.appContext;
        Intent i = new Intent("2ef2259a-d002-4a85-b158-e6.3af8855c0f");
        // Setting the package keeps the intent from being delivered to other apps.
        i.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(i);
    }

    /**
     * Report an integer-coded event with no payload.
     *
     * @param eventId numeric event id
     */
    public static void track(int eventId) {
        EventTracker.forModule("xsda_def")
                .logEvent(eventId, null);
    }

    /**
     * Report an integer-coded event with a Bundle of params.
     *
     * @param eventId numeric event id
     * @param params  event parameters; may be {@code null}
     */
    public static void track(int eventId, Bundle params) {
        EventTracker.forModule("xsda_def")
                .logEvent(eventId, params);
    }

    /**
     * Initialise the SDK. Only the first call has an effect.
     *
     * @param application the host application
     */
    public static void initSDK(Application application) {
        synchronized (XsdaSDK.class) {
            if (initialized) {
                return;
            }
            // Set before any setup work, so a second caller returns at once even while the first
            // is still running, and a throw further down is never retried.
            initialized = true;
        }

        // Stored before StartupTask is queued, since that task reads both values on a background
        // thread.
        ProcessInfo.appContext = application;
        ProcessInfo.mainProcessName = application.getPackageName();

        AppStorage.warmUp();

        AsyncExecutors.backgroundExecutor.execute(new StartupTask());

        // Start the event monitor once, then track activity lifecycle.
        AppEventMonitor monitor = AppEventMonitor.Holder.instance;
        if (monitor == null) {
            throw new NullPointerException();
        }
        // The started flag lets InitTask be posted only once; if it is already set, the method
        // returns before lifecycle callbacks are registered.
        synchronized (AppEventMonitor.class) {
            if (monitor.started) {
                return;
            }
            monitor.started = true;
            monitor.core.handler.post(new InitTask(monitor));
        }
        ProcessInfo.appContext.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        ActivityLifecycleTracker.foregroundStartTime.set(SystemClock.elapsedRealtime());
    }

}
