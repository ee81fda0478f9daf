/*
 * Undoes a one-byte XOR and then raw deflate: each byte from the source is XORed with the key as
 * it is read, and the result is inflated with no zlib header expected.
 */
package com.norvato.sdk.analytics;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * XORs each byte it reads with the key, then inflates the raw deflate data.
 */
public class XorInflaterInputStream extends InflaterInputStream {

    public XorInflaterInputStream(InputStream in, final byte key) {
        super(new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = in.read();
                // End of stream (-1) passes through unchanged; the mask keeps every real byte in
                // 0..255, so none reads as end.
                return b < 0 ? b : (b ^ key) & 0xff;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = in.read(buf, off, len);
                for (int i = 0; i < n; i++) {
                    buf[off + i] ^= key;
                }
                return n;
            }
        }, new Inflater(true));
    }

    @Override
    public void close() throws IOException {
        super.close();
        // InflaterInputStream does not end an inflater passed to it, so this one is ended here
        // after the stream closes.
        inf.end();
    }
}
