package com.norvato.sdk.analytics;

import java.io.Serializable;

/**
 * One tracked event as EventTracker builds it and ItemStore keeps it.
 */
public class EventLog implements Serializable {
    private static final long serialVersionUID = 1L;

    public int eventId;
    public String module;
    public long timestamp;
    public byte networkType;
    public int versionCode;
    public String appId;
    public String sessionId;
    public String payload;
}
