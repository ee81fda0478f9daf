/*
 * Holds the device, app and option values that EventRequestBody.buildDeviceInfo assembles and
 * buildEnvelope later reads field by field to write its FlatBuffers tables. The three nested
 * classes are plain value holders. Their constructors store only part of what they receive, so
 * some arguments never reach any field.
 */
package com.norvato.sdk.analytics;

import java.util.List;

public class AnalyticsInfo
{
    public DeviceInfo device;
    public AppInfo app;
    public Options options;

    public AnalyticsInfo(DeviceInfo deviceInfo, AppInfo appInfo, Options options)
    {
        this.device = deviceInfo;
        this.app = appInfo;
        this.options = options;
    }

    /**
     * Switches that buildEnvelope copies into the options table of the envelope.
     */
    public static class Options
    {
        public boolean optIn;
        public boolean debug;
        public int level;


        /**
         * traceId is not kept; only the three switches are stored.
         */
        public Options(String traceId, boolean optIn, boolean debug, int level)
        {

            this.optIn = optIn;
            this.debug = debug;
            this.level = level;
        }
    }

    /**
     * Fields are final and set once in the constructor. buildEnvelope and buildDeviceInfo each
     * read a different subset of them.
     */
    public static class AppInfo
    {
        public final String deviceId;
        public final String sessionId;
        public final String versionName;
        public final String appKey;
        public final int versionCode;
        public final String installer;
        public final long firstInstallTime;
        public final long lastUpdateTime;
        public final short flags;

        public final List<String> extras;

        public final String tag;
        public final String label;

        public final String appName;

        /**
         * sdkName, packageName and channel are not stored, and versionName is always set to null.
         * A null versionName makes createStringOffset return 0, so the envelope leaves its app
         * version field out.
         */
        public AppInfo(final String deviceId, String sessionId, final String sdkName, final String packageName,
                final int versionCode, final String appKey, final String channel, final String installer,
                final long firstInstallTime, final long lastUpdateTime, final short flags, final List<String> extras,
                final String tag, final String label, final String appName)
        {
            this.deviceId = deviceId;
            this.sessionId = sessionId;
            this.appKey = appKey;
            this.versionCode = versionCode;
            this.versionName = null;
            this.installer = installer;
            this.firstInstallTime = firstInstallTime;
            this.lastUpdateTime = lastUpdateTime;
            this.flags = flags;

            // The list is held by reference, and buildEnvelope turns each entry into a string in a
            // FlatBuffers vector.
            this.extras = extras;
            this.tag = tag;
            this.label = label;
            this.appName = appName;
        }
    }

    /**
     * deviceId and deviceModel are final and initialized to null at their declaration, so they
     * stay null whatever the constructor receives.
     */
    public static class DeviceInfo
    {
        public final String deviceId = null;
        public final String deviceModel = null;
        public final boolean limitAdTracking;
        public final byte platform;
        public final byte locale;
        public final String timezone;

        public final String language;
        public final String carrier;
        public final short timezoneOffset;
        public final int screenWidth;
        public final int screenHeight;
        public final boolean rooted;
        public final boolean emulator;


        /**
         * Ten of the nineteen parameters are stored. timezone is set to null regardless of its
         * argument, and deviceId, deviceModel, timestamp, apiLevel, version, totalRam,
         * manufacturer and brand are not kept.
         */
        public DeviceInfo(final String deviceId, final String deviceModel, final boolean limitAdTracking,
                final byte platform, final byte locale, final String timezone, final String language,
                final String carrier, final long timestamp, final short timezoneOffset, final int screenWidth,
                final int screenHeight, final int apiLevel, final String version, final boolean rooted,
                final boolean emulator, final long totalRam, final String manufacturer, final String brand)
        {

            this.limitAdTracking = limitAdTracking;
            this.platform = platform;
            this.locale = locale;
            this.timezone = null;
            this.language = language;
            this.carrier = carrier;

            // buildDeviceInfo passes minutes east of UTC here, for example 330 for UTC+5:30.
            this.timezoneOffset = timezoneOffset;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.rooted = rooted;
            this.emulator = emulator;


        }
    }
}
