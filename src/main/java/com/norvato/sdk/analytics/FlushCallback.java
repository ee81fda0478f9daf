/*
 * Carries the dispatcher and its in-flight event list to UploadRunnable, which casts the callback
 * back to this type to clear or retry those events.
 */
package com.norvato.sdk.analytics;

import java.util.List;

/**
 * <p>A callback for the upload process.</p>
 */
public class FlushCallback implements EventDispatcher.Callback {

    public final List<EventLog> events;

    public final EventDispatcher dispatcher;

    public FlushCallback(EventDispatcher dispatcher, List<EventLog> events) {
        this.dispatcher = dispatcher;
        this.events = events;
    }
}
