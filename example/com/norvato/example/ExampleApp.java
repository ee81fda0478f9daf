package com.norvato.example;

import android.app.Application;

import com.norvato.sdk.XsdaSDK;

/** The host app's part: start the SDK once, from onCreate. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        XsdaSDK.initSDK(this);
    }
}
