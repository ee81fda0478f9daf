package com.norvato.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Owns the event dispatcher; InitTask registers its receiver once the monitor is started.
 */
public class AppEventMonitor {

    /** Creates the single monitor on first use. */
    public static class Holder {
        public static final AppEventMonitor instance = new AppEventMonitor();
    }

    public final EventDispatcher core = EventDispatcher.newInstance();
    public boolean started = false;

    /** Schedules a flush for each broadcast it receives. */
    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            core.scheduleFlush(intent.getAction());
        }
    }

    /** Raw deflate (no zlib header), as the upload body uses. */
    public byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        DeflaterOutputStream dos = new DeflaterOutputStream(out, deflater);
        try {
            dos.write(data);
            dos.close();
        } catch (IOException ignored) {
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }
}
