/*
 * FlatBuffers table view over a config buffer. parse forces little-endian order and resolves the
 * root offset stored at the current position. Each getter looks up its vtable slot and returns 0
 * or null when the field is absent.
 */
package com.norvato.sdk.analytics;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ConfigTable extends Table {


    public static ConfigTable parse(ByteBuffer _bb) {
        ConfigTable root = new ConfigTable();
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // Example: position 8 holding the value 24 places the root table at byte 32.
        root.bb_pos = _bb.getInt(_bb.position()) + _bb.position();
        root.bb = _bb;
        return root;
    }

    public int getVersion() {
        int offset = __offset(6);
        return offset != 0 ? bb.getInt(offset + bb_pos) : 0;
    }

    public byte getFlags() {
        int offset = __offset(10);
        return offset != 0 ? bb.get(offset + bb_pos) : 0;
    }

    public Table getPayload(Table obj) {
        int offset = __offset(12);
        return offset != 0 ? __union(obj, offset) : null;
    }
}
