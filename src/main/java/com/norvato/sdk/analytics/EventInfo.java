/*
 * Copies an EventLog into the form the upload encodes, replacing each null string with an empty
 * one; fields are renamed on the way, so networkType lands in eventType, versionCode in count,
 * appId in label, payload in value and sessionId in extra.
 */
package com.norvato.sdk.analytics;

/**
 * An event as it is encoded for upload; the strings are never null.
 */
public class EventInfo {
    public final int id;
    public final String tag;
    public final long timestamp;
    public final int eventType;
    public final int count;
    public final String label;
    public final String value;
    public final String extra;

    public EventInfo(EventLog log) {
        id = log.eventId;
        tag = orEmpty(log.module);
        timestamp = log.timestamp;
        eventType = log.networkType;
        count = log.versionCode;
        label = orEmpty(log.appId);
        value = orEmpty(log.payload);
        extra = orEmpty(log.sessionId);
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
