/*
 * Plain holder pairing raw bytes with their text form and a ready flag.
 */
package com.norvato.sdk.analytics;

public class CachedContent {

    public boolean ready;

    public byte[] bytes;

    public String content;

    @Override
    public String toString() {
        return super.toString();
    }

}
