/*
 * Accepts events from callers, checks and renames their Bundle entries on a background executor,
 * and forwards each accepted event as an EventLog message to the shared EventDispatcher's handler.
 * forModule creates a tracker bound to a non-empty module name, which is stamped on each log the
 * tracker creates. logEvent copies the caller's bundle and takes the timestamp on the calling
 * thread; the rest of the work runs later on AsyncExecutors.taskExecutor. Nothing is logged until
 * ProcessInfo.appContext and AppEventMonitor.Holder.instance are both set.
 */
package com.norvato.sdk.analytics;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    /**
     * Module name copied into each EventLog; forModule rejects null or empty names, but the public
     * constructor does not check.
     */
    public final String module;

    public static EventTracker forModule(String module) {
        if (TextUtils.isEmpty(module)) {
            throw new IllegalArgumentException("error: module is empty");
        }
        return new EventTracker(module);
    }

    public EventTracker(String module) {
        this.module = module;
    }

    public final void logEvent(final int eventId, Bundle data) {
        if (ProcessInfo.appContext != null && AppEventMonitor.Holder.instance != null) {
            final Bundle copy;
            if (data != null) {
                // The bundle is cloned so that the caller can change or reuse its own bundle after
                // this call without altering the queued event.
                copy = (Bundle) data.clone();
            } else {
                copy = null;
            }
            // The timestamp is taken at call time, not when the executor runs the task.
            final long timestamp = System.currentTimeMillis();
            AsyncExecutors.taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result;
                    // Only positive odd ids are accepted; for example, 67301493 passes, while an
                    // even, zero or negative id drops the event.
                    if (eventId > 0 && eventId % 2 != 0) {
                        if (copy != null) {
                            // Keys are copied into a separate set because the loop removes and
                            // re-adds entries in copy, which would otherwise change the set being
                            // iterated.
                            Set<String> keys = new HashSet<String>(copy.keySet());
                            // A bundle with more than 60 keys rejects the whole event.
                            if (keys.size() > 60) {
                                result = false;
                            } else {
                                result = true;
                                for (String key : keys) {
                                    boolean modified = false;
                                    Object value = copy.get(key);
                                    // A suffixed key is renamed by stripping its last two
                                    // characters; for example, "name_s" holding a String becomes
                                    // "name", and a null value under an _s key is kept as a null
                                    // string.
                                    if (key.endsWith("_s")) {
                                        if (value instanceof String) {
                                            copy.remove(key);
                                            copy.putString(key.substring(0, key.length() - 2), (String) value);
                                            modified = true;
                                        }
                                        else if (value == null) {
                                            copy.remove(key);
                                            copy.putString(key.substring(0, key.length() - 2), null);
                                            modified = true;
                                        }
                                    }
                                    else if (key.endsWith("_l")) {
                                        // An _l key accepts an Integer or a Long and keeps its
                                        // width; for example, "count_l" holding the int 5 becomes
                                        // the int "count" = 5.
                                        if (value instanceof Integer || value instanceof Long) {
                                            copy.remove(key);
                                            if (value instanceof Integer) {
                                                copy.putInt(key.substring(0, key.length() - 2), (Integer) value);
                                            } else if (value instanceof Long) {
                                                copy.putLong(key.substring(0, key.length() - 2), (Long) value);
                                            }
                                            modified = true;
                                        }
                                    }
                                    else if (key.endsWith("")) {
                                        if (value instanceof Float || value instanceof Double) {
                                            copy.remove(key);
                                            if (value instanceof Double) {
                                                copy.putDouble(key.substring(0, key.length() - 2), (Double) value);
                                            } else if (value instanceof Float) {
                                                copy.putFloat(key.substring(0, key.length() - 2), (Float) value);
                                            }
                                            modified = true;
                                        }
                                    }
                                    else if (key.endsWith("")) {
                                        if (value instanceof Boolean) {
                                            copy.remove(key);
                                            copy.putBoolean(key.substring(0, key.length() - 2), (Boolean) value);
                                            modified = true;
                                        }
                                    }
                                    // A key whose suffix does not match its value type rejects the event.
                                    if (!modified) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A null bundle counts as valid; it is replaced by an empty one below.
                            result = true;
                        }
                    } else {
                        result = false;
                    }
                    if (!result) {
                        return;
                    }
                    AppEventMonitor eventMonitor = AppEventMonitor.Holder.instance;
                    Bundle bundle = copy;
                    if (eventMonitor != null) {
                        EventLog eventLog = new EventLog();
                        eventLog.eventId = eventId;
                        eventLog.module = module;
                        eventLog.timestamp = timestamp;
                        // Network type, version code, app id and session id are read on the
                        // executor thread, so they reflect the state when the task runs rather
                        // than when logEvent was called.
                        eventLog.networkType = DeviceUtils.getNetworkType(ProcessInfo.appContext);
                        eventLog.versionCode = AppInfoCache.getVersionCode(ProcessInfo.appContext);
                        eventLog.appId = ProcessInfo.getAppId();
                        eventLog.sessionId = DeviceIds.getSessionId();
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        JSONObject json = new JSONObject();
                        for (String key : bundle.keySet()) {
                            try {
                                // Null values are written as the string "NULL" because putting
                                // null into a JSONObject removes the key instead.
                                if (bundle.get(key) == null) {
                                    json.put(key, "NULL");
                                } else {
                                    // A value that JSONObject rejects, such as a NaN double, makes
                                    // put throw, and only that key is skipped.
                                    json.put(key, bundle.get(key));
                                }
                            } catch (JSONException unused) {
                            }
                        }
                        try {
                            // The JSON text is encoded as UTF-8, compressed by the monitor and
                            // Base64-encoded without line breaks; if encoding throws, payload is
                            // left unset.
                            eventLog.payload = Base64.encodeToString(eventMonitor.compress(json.toString().getBytes("UTF-8")), Base64.NO_WRAP);
                        } catch (UnsupportedEncodingException unused) {
                        }
                        EventDispatcher dispatcher = eventMonitor.core;
                        // Message 1 carries the log under the key b_event_log; the dispatcher's
                        // handler thread appends it to pendingEvents and then decides whether to
                        // upload or save.
                        Message obtainMessage = dispatcher.handler.obtainMessage();
                        obtainMessage.what = 1;
                        Bundle data = new Bundle();
                        data.putSerializable("b_event_log", eventLog);
                        obtainMessage.setData(data);
                        dispatcher.handler.sendMessage(obtainMessage);
                    } else {
                        throw null;
                    }
                }
            });
        }
    }
}
