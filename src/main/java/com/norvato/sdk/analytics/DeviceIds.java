/*
 * Reads two identifiers from AppStorage; when the stored device id is null or empty, getDeviceId
 * falls back to AppStorage.resolveDeviceId.
 */
package com.norvato.sdk.analytics;

import android.text.TextUtils;

public final class DeviceIds {

    public static String getDeviceId() {
        String value = AppStorage.getString("", "");
        return TextUtils.isEmpty(value) ? AppStorage.resolveDeviceId("") : value;
    }

    public static String getSessionId() {
        String value = AppStorage.getString("", "");
        return TextUtils.isEmpty(value) ? "" : value;
    }
}
