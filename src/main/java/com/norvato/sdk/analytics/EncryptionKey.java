/*
 * Pairs a key identifier byte with raw key bytes, and its toString shows neither of them.
 */
package com.norvato.sdk.analytics;

public class EncryptionKey
{
    public final byte keyId;
    public final byte[] keyBytes;

    public EncryptionKey(byte keyId, byte[] key)
    {
        this.keyId = keyId;
        this.keyBytes = key;
    }

    @Override public String toString()
    {
        return "";
    }
}
