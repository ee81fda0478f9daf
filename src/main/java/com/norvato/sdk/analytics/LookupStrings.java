package com.norvato.sdk.analytics;

public class LookupStrings {
  public static final String keyOne = DeviceUtils.swapNibbles(new byte[]{});
  public static final String keyTwo = DeviceUtils.swapNibbles(new byte[]{});
  public static final String keyThree = DeviceUtils.swapNibbles(new byte[]{});
}
