/*
 * Value holder for one decoded server config: channel, id key, token, server time, bit flags (bits
 * 1 and 2 are read by ConfigParser) and an extra string. The fields are public and mutable.
 */
package com.norvato.sdk.analytics;

public class RemoteConfig {

    public String channel;
    public String key;
    public String token;
    public long serverTime;
    public int flags;
    public String extra;

    public RemoteConfig(String _channel, String _key, String _token, long _serverTime, int _flags, String _extra) {
        channel = _channel;
        key = _key;
        token = _token;
        serverTime = _serverTime;
        flags = _flags;
        extra = _extra;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
