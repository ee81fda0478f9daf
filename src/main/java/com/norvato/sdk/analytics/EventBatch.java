/*
 * Reads a FlatBuffers-encoded batch from a ByteBuffer. getRootAsEventBatch switches the buffer to
 * little-endian and follows the root offset stored at the buffer's current position. getEvent then
 * follows vtable slot 10 to a nested EventRecord table, or returns null when that field is absent.
 */
package com.norvato.sdk.analytics;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EventBatch extends Table {
    public static EventBatch getRootAsEventBatch(ByteBuffer byteBuffer) {
        EventBatch eventBatch = new EventBatch();
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        eventBatch.bb_pos = byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position();
        eventBatch.bb = byteBuffer;
        return eventBatch;
    }

    public EventRecord getEvent() {
        int __offset = __offset(10);
        if (__offset != 0) {
            return new EventRecord().init(__indirect(__offset + this.bb_pos), this.bb);
        }
        return null;
    }
}
