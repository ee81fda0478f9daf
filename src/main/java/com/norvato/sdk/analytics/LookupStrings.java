/*
 * Builds three broadcast action strings once, at class load, by passing byte arrays through
 * DeviceUtils.swapNibbles.
 */
package com.norvato.sdk.analytics;

public class LookupStrings {
  public static final String broadcastAction = DeviceUtils.swapNibbles(new byte[]{});
  public static final String secondBroadcastAction = DeviceUtils.swapNibbles(new byte[]{});
  public static final String extraBroadcastAction = DeviceUtils.swapNibbles(new byte[]{});
}
