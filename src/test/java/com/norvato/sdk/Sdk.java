package com.norvato.sdk;

import android.app.Application;

import analyticsserver.AnalyticsServer;

import org.robolectric.RuntimeEnvironment;

/** Starts the analytics stand-in, points the SDK at it and starts the SDK as a host app would. */
final class Sdk {
    static AnalyticsServer start(String channel) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsServer server = new AnalyticsServer(app.getPackageName(), 0);
        server.channel = channel;
        server.pointSdkHere();
        XsdaSDK.initSDK(app);
        return server;
    }
}
