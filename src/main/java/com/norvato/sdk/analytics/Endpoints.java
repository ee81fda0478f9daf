package com.norvato.sdk.analytics;

public class Endpoints {
    public static final String uploadUrl = DeviceUtils.swapNibbles(new byte[]{});

    public static final String configUrl = DeviceUtils.swapNibbles(new byte[]{});
}
