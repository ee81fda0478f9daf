package com.norvato.example;

import android.app.Activity;
import android.os.Bundle;

import com.norvato.sdk.XsdaSDK;

/** The host app's main page: reports that it is shown and tracks one event. */
public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        XsdaSDK.mainPageShow();
        Bundle params = new Bundle();
        params.putString("level_s", "tutorial");
        params.putLong("score_l", 1200L);
        XsdaSDK.track(1001, params);
    }
}
