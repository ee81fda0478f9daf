/*
 * Runs on the background executor to send one batch of logs and report the outcome to the
 * dispatcher. It builds a per-upload key from the Android ID and the current time, wraps the logs
 * in a GroupedItems batch and posts it to Endpoints.uploadUrl through Http.execute. On result code
 * 0 the logs are discarded; otherwise they are copied to the dispatcher's retryEvents and message
 * 4 is queued to save them. In both cases the sending flag is cleared so that the next upload can
 * start.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.os.Message;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.List;

/**
 * <p>A task for uploading a list of events to the server.</p>
 */
public class UploadRunnable implements Runnable {

    /**
     * Must be a FlushCallback, because run casts it to reach the dispatcher and the shared list.
     */
    public final EventDispatcher.Callback callback;

    public final List<EventLog> events;

    public UploadRunnable(EventDispatcher eventDispatcher, List<EventLog> events, EventDispatcher.Callback callback) {
        this.events = events;
        this.callback = callback;
    }

    /**
     * <p>Executes the upload task on a background thread.</p>
     */
    @Override
    public void run() {
        String androidId;
        Context context = ProcessInfo.appContext;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception unused) {
            androidId = null;
        }
        sb.append(androidId);
        sb.append(System.currentTimeMillis());
        String uploadKey = sb.toString();
        if (uploadKey != null) {
            byte[] bytes = uploadKey.getBytes();
            byte[] digest = null;
            try {
                MessageDigest instance = MessageDigest.getInstance("");
                instance.update(bytes);
                digest = instance.digest();
            } catch (Exception unused2) {
            }
            uploadKey = DeviceUtils.toHex(digest);
        }
        GroupedItems batch = new GroupedItems(this.events, uploadKey, 0);
        Result result = Http.execute(new EventRequestBody(Endpoints.uploadUrl, batch), new ResponseHandler(batch));
        // The callback's list is the dispatcher's sendingEvents itself, so clearing it here
        // empties the in-flight list in both outcomes.
        if (result.code == 0) {
            FlushCallback flushCallback = (FlushCallback) this.callback;
            flushCallback.events.clear();
            flushCallback.dispatcher.sending.set(false);
            return;
        }
        FlushCallback flushCallback2 = (FlushCallback) this.callback;
        flushCallback2.dispatcher.retryEvents.addAll(flushCallback2.events);
        flushCallback2.events.clear();
        flushCallback2.dispatcher.sending.set(false);
        EventDispatcher eventDispatcher = flushCallback2.dispatcher;
        Message obtainMessage = eventDispatcher.handler.obtainMessage();
        obtainMessage.what = 4;
        // Any queued message 4 is replaced, so several failures within 200 ms lead to one save.
        eventDispatcher.handler.removeMessages(4);
        eventDispatcher.handler.sendMessageDelayed(obtainMessage, 200);
    }
}
