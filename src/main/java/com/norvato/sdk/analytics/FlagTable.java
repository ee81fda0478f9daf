/*
 * FlatBuffers table whose single boolean in slot 4 reads false when absent.
 */
package com.norvato.sdk.analytics;

import com.google.flatbuffers.Table;

public final class FlagTable extends Table {
    public boolean isEnabled() {
        int offset = __offset(4);
        return offset != 0 && bb.get(offset + bb_pos) != 0;
    }
}
