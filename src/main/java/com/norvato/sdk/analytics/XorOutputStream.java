/*
 * XORs each written byte with the key; FilterOutputStream's array writes go through write(int), so
 * they are masked too.
 */
package com.norvato.sdk.analytics;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * XORs each byte it writes with the key.
 */
public class XorOutputStream extends FilterOutputStream {
    public final byte key;

    public XorOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b ^ key);
    }
}
