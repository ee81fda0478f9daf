/*
 * Collects event logs on a dedicated HandlerThread and moves them through upload or local storage,
 * with each message code selecting one step: 1 queues a log, 2 saves pending logs to ItemStore, 3
 * starts an upload, 4 saves failed logs and then runs the report check, 5 adds foreground time per
 * process, 6 runs a capped report check, and 7 resets a session flag. For an upload, logs move
 * from pendingEvents, plus any stored ones, into sendingEvents. The sending flag lets one upload
 * run at a time; UploadRunnable clears it and moves failed logs to retryEvents. The lists are
 * shared between the handler thread and the upload executor, so they are synchronized lists.
 */
package com.norvato.sdk.analytics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>The central component for dispatching analytics events.</p>
 * <p>It uses a background thread and a Handler to queue incoming events,</p>
 * <p>stores them locally while offline and schedules their upload.</p>
 */
public class EventDispatcher {
    /**
     * Storage key for saved logs; it starts with the process name, so each process keeps its own
     * cache.
     */
    public static final String cacheKey = ProcessInfo.getProcessName() + "";
    /** Handler for managing messages on the background thread. */
    public Handler handler;
    /** Flag indicating if an upload is currently in progress. */
    public final AtomicBoolean sending = new AtomicBoolean(false);
    /** Events that are waiting to be uploaded. */
    public final List<EventLog> pendingEvents = Collections.synchronizedList(new ArrayList<EventLog>());
    /** Events that are currently in the upload process. */
    public final List<EventLog> sendingEvents = Collections.synchronizedList(new ArrayList<EventLog>());
    /** Events that failed to upload and will be stored for a later attempt. */
    public final List<EventLog> retryEvents = Collections.synchronizedList(new ArrayList<EventLog>());

    /** Callback interface for upload results. */
    public interface Callback {
    }

    /** Gets a new instance of the EventDispatcher. */
    public static EventDispatcher newInstance() {
        return new EventDispatcher();
    }

    /** Initializes the EventDispatcher and its background thread/handler. */
    public EventDispatcher() {
        // The thread is started before initHandler so that its looper exists; getLooper blocks
        // until the thread has prepared it.
        HandlerThread handlerThread = new HandlerThread("");
        handlerThread.start();
        initHandler(handlerThread.getLooper());
    }

    /**
     * <p>Initializes the main handler with message processing logic.</p>
     * @param looper The looper of the background thread.
     */
    public final void initHandler(Looper looper) {
        this.handler = new Handler(looper) {
            /**
             * <p>Handles incoming messages on the background thread.</p>
             * @param message The message to handle.
             */
            public void handleMessage(Message message) {
                EventLog eventLog;
                switch (message.what) {
                    case 1:
                        EventDispatcher eventDispatcher = EventDispatcher.this;
                        if (eventDispatcher != null) {
                            if (!(eventDispatcher == null || (eventLog = (EventLog) message.getData().getSerializable("b_event_log")) == null)) {
                                // The queue is capped: once it holds more than 1000 logs, the
                                // oldest is dropped before the add, so it peaks at 1001 entries.
                                if (eventDispatcher.pendingEvents.size() > 1000) {
                                    eventDispatcher.pendingEvents.remove(0);
                                }
                                eventDispatcher.pendingEvents.add(eventLog);
                            }
                            // If any pending log has event id 67293045, the stored string-set
                            // prefs are cleared.
                            boolean hasUsageEvent = false;
                            Iterator<EventLog> it = eventDispatcher.pendingEvents.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                } else if (it.next().eventId == 67293045) {
                                    hasUsageEvent = true;
                                    break;
                                }
                            }
                            if (hasUsageEvent) {
                                PrefsHelper.clearStringSetPrefs();
                            }
                            // While an upload runs nothing is scheduled; otherwise an upload
                            // follows in 500 ms if the network is connected, else a save to
                            // storage in 1000 ms.
                            if (!eventDispatcher.sending.get()) {
                                if (DeviceUtils.isNetworkConnected(ProcessInfo.appContext)) {
                                    eventDispatcher.scheduleUpload();
                                    return;
                                }
                                eventDispatcher.scheduleRetry();
                                return;
                            }
                            return;
                        }
                        throw null;
                    case 2:
                        // Pending logs are cleared from memory only when the save reports success,
                        // so a failed save keeps them for the next attempt.
                        if (ItemStore.save(pendingEvents, EventDispatcher.cacheKey)) {
                            pendingEvents.clear();
                            return;
                        }
                        return;
                    case 3:
                        EventDispatcher send = EventDispatcher.this;
                        Bundle data2 = message.getData();
                        if (send != null) {
                            // While an upload is in flight its list is not added to, since the
                            // upload clears that list when it ends.
                            if (!(data2 == null) && !send.sending.get()) {
                                // In-memory pending logs and stored logs are merged into one
                                // upload list; pending is cleared at once, so events that arrive
                                // during the upload start a fresh pending list.
                                send.sendingEvents.addAll(send.pendingEvents);
                                send.sendingEvents.addAll(ItemStore.load(EventDispatcher.cacheKey));
                                send.pendingEvents.clear();
                                // When both sources are empty, no task is queued and sending stays
                                // false.
                                if (send.sendingEvents != null && send.sendingEvents.size() > 0) {
                                    List<EventLog> list = send.sendingEvents;
                                    FlushCallback flushCallback = new FlushCallback(send, list);
                                    // The flag is set before the task is queued, so scheduleFlush
                                    // and message 1 skip scheduling until UploadRunnable resets
                                    // it.
                                    send.sending.set(true);
                                    AsyncExecutors.backgroundExecutor.execute(new UploadRunnable(send, list, flushCallback));
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        throw null;
                    case 4:
                        // Failed logs are saved under the same cache key, so the next message 3
                        // loads them back into an upload.
                        if (ItemStore.save(retryEvents, EventDispatcher.cacheKey)) {
                            retryEvents.clear();
                        }
                        // Falls through to the report check below.
                    case 6:
                        if (EventDispatcher.this != null) {
                            Calendar dayStart;
                            Calendar now;
                            try {
                                // Day boundaries are computed in a fixed UTC+8 zone, not the
                                // device's time zone.
                                dayStart = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
                                now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
                            } catch (Exception unused) {
                                return;
                            }
                            // Truncates to midnight; for example, 15:42:10.500 becomes
                            // 00:00:00.000 of the same UTC+8 day.
                            dayStart.set(Calendar.HOUR_OF_DAY, 0);
                            dayStart.set(Calendar.SECOND, 0);
                            dayStart.set(Calendar.MINUTE, 0);
                            dayStart.set(Calendar.MILLISECOND, 0);
                            long dayStartMillis = dayStart.getTimeInMillis();
                            long storedDayStart = PrefsHelper.getPrefs().getLong("_h_f_d_s_k", 0);
                            long nowMillis = now.getTimeInMillis();
                            long lastResetTime = PrefsHelper.getPrefs().getLong("t_u_e_i_s_k", 0);
                            int count = PrefsHelper.getPrefs().getInt("_h_f_s_s_k", 0);
                            // A new day resets both the counter and the window start; within the
                            // same day, the counter also resets once more than 21600000 ms (6
                            // hours) have passed since the window start.
                            if (dayStartMillis != storedDayStart) {
                                PrefsHelper.putLongValue("_h_f_d_s_k", dayStartMillis);
                                PrefsHelper.putLongValue("t_u_e_i_s_k", nowMillis);
                                count = 0;
                            } else if (nowMillis - lastResetTime > 21600000) {
                                PrefsHelper.putLongValue("t_u_e_i_s_k", nowMillis);
                                count = 0;
                            }
                            // At most two reports are logged per window. Example: with the window
                            // started at 09:00, calls at 09:10 and 10:00 log, a call at 11:00 only
                            // returns, and a call at 15:30 (6.5 hours later) resets the window and
                            // logs.
                            int newCount = count + 1;
                            if (newCount <= 2) {
                                PrefsHelper.putIntValue("_h_f_s_s_k", newCount);
                                Bundle bundle = new Bundle();
                                bundle.putString("", "");
                                // The report goes through the normal logEvent path, so it comes
                                // back to this handler as a message 1 like any other event.
                                EventTracker.forModule("XSDA").logEvent(67301493, bundle);
                                return;
                            }
                            return;
                        } else {
                            throw null;
                        }
                    case 5:
                        EventDispatcher eventDispatcher4 = EventDispatcher.this;
                        Bundle data3 = message.getData();
                        if (eventDispatcher4 != null) {
                            // Adds this foreground duration to a running total kept under the
                            // process name plus _s_c_t_s_k, and records the process name in the
                            // _s_n_p_s_k set.
                            String processName = data3.getString("n_p_b_k");
                            long foregroundTime = data3.getLong("t_u_p_b_k");
                            SharedPreferences.Editor edit = PrefsHelper.getEditor();
                            String timeKey = processName + "_s_c_t_s_k";
                            edit.putLong(timeKey, foregroundTime + PrefsHelper.getPrefs().getLong(timeKey, 0));
                            Set<String> stringSet = PrefsHelper.getPrefs().getStringSet("_s_n_p_s_k", Collections.synchronizedSet(new HashSet<String>()));
                            // A new HashSet is written because the set returned by getStringSet
                            // must not be modified in place.
                            HashSet<String> processNames = new HashSet<String>(stringSet);
                            processNames.add(processName);
                            edit.putStringSet("_s_n_p_s_k", processNames);
                            edit.apply();
                            return;
                        }
                        throw null;
                    case 7:
                        if (EventDispatcher.this != null) {
                            ActivityLifecycleTracker.sessionReported = false;
                            return;
                        }
                        throw null;
                    default:
                        return;
                }
            }
        };
    }

    /** Schedules an upload, or a local save when there is no network. */
    public void scheduleFlush(String action) {
        if (!this.sending.get()) {
            if (DeviceUtils.isNetworkConnected(ProcessInfo.appContext)) {
                scheduleUpload();
            } else {
                scheduleRetry();
            }
        }
    }

    /** Schedules the daily report check. */
    public void scheduleStatsUpdate() {
        // Removing any queued message 6 first merges repeated calls within 3 seconds into one
        // report check.
        this.handler.removeMessages(6);
        this.handler.sendMessageDelayed(this.handler.obtainMessage(6), 3000);
    }

    /**
     * <p>Schedules the main event upload task to run on the background thread.</p>
     */
    public final void scheduleUpload() {
        // Each call cancels a queued message 3 and restarts the 500 ms delay, so a burst of events
        // leads to one upload.
        this.handler.removeMessages(3);
        Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.what = 3;
        this.handler.sendMessageDelayed(obtainMessage, 500);
    }

    /**
     * <p>Schedules a task to save events to local storage for a later retry.</p>
     */
    public final void scheduleRetry() {
        Message obtainMessage = this.handler.obtainMessage();
        obtainMessage.what = 2;
        // As with scheduleUpload, a newer request replaces a queued save and restarts its 1000 ms
        // delay.
        this.handler.removeMessages(2);
        this.handler.sendMessageDelayed(obtainMessage, 1000);
    }
}
