/*
 * Holds a key and a mask as two public byte arrays.
 */
package com.norvato.sdk.analytics;

public class BytePair {
  public byte[] keyData;
  public byte[] keyMask;
}
