/*
 * Holds two static URL strings, each built once at class load by swapNibbles; UploadRunnable posts
 * batches to uploadUrl.
 */
package com.norvato.sdk.analytics;

public class Endpoints {
    public static String uploadUrl = DeviceUtils.swapNibbles(new byte[]{});

    public static String configUrl = DeviceUtils.swapNibbles(new byte[]{});
}
