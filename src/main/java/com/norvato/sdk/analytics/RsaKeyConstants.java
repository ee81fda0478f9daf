package com.norvato.sdk.analytics;

public class RsaKeyConstants {
  // Placeholder for the DER-encoded RSA public key.
  public static final byte[] keyBytes = new byte[94];

  public static final EncryptionKey keyInfo = new EncryptionKey((byte) 1, keyBytes);

}
