/*
 * Reads one FlatBuffers event table over a shared ByteBuffer; init sets where the table starts and
 * must be called before any getter. Each getter looks up its own vtable slot, from 4 to 14 in
 * steps of 2, and reads a string, long or short at that field, returning null or 0 when the buffer
 * lacks the field.
 */
package com.norvato.sdk.analytics;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class EventRecord extends Table {
    public EventRecord init(int i, ByteBuffer byteBuffer) {
        this.bb_pos = i;
        this.bb = byteBuffer;
        return this;
    }

    public String getTag() {
        int __offset = __offset(4);
        if (__offset != 0) {
            return __string(__offset + this.bb_pos);
        }
        return null;
    }

    public String getValue() {
        int __offset = __offset(6);
        if (__offset != 0) {
            return __string(__offset + this.bb_pos);
        }
        return null;
    }

    public String getSource() {
        int __offset = __offset(8);
        if (__offset != 0) {
            return __string(__offset + this.bb_pos);
        }
        return null;
    }

    public long getTimestamp() {
        int __offset = __offset(10);
        if (__offset != 0) {
            // Scalars are read in the buffer's byte order, which getRootAsEventBatch sets to
            // little-endian.
            return this.bb.getLong(__offset + this.bb_pos);
        }
        return 0;
    }

    public short getFlags() {
        int __offset = __offset(12);
        if (__offset != 0) {
            return this.bb.getShort(__offset + this.bb_pos);
        }
        return 0;
    }

    public String getExtra() {
        int __offset = __offset(14);
        if (__offset != 0) {
            return __string(__offset + this.bb_pos);
        }
        return null;
    }
}
