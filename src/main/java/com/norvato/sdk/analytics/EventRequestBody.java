/*
 * Builds the POST body for uploading one GroupedItems batch. writeContent calls encodeEvents,
 * buildDeviceInfo and buildEnvelope in that order. encodeEvents initializes the shared Cipher with
 * a fresh AES key and IV, and buildEnvelope later encrypts with it. buildDeviceInfo sets the info
 * field that buildEnvelope reads. writeContent writes each of the three parts with an int length
 * prefix, then appends the masked event bytes of each group. It then adds a header with CRC32
 * checksums and writes the result to the sink as raw deflate.
 */
package com.norvato.sdk.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.os.LocaleListCompat;
import android.util.Base64;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;

import okio.BufferedSink;

public class EventRequestBody extends BinaryRequestBody
{
    /**
     * Shared by all instances and used here only to fill IVs.
     */
    public static final SecureRandom random = new SecureRandom();
    public final String url;

    public final GroupedItems events;

    /**
     * Null until buildDeviceInfo runs. buildEnvelope dereferences it, so it must run afterwards.
     */
    public AnalyticsInfo info;

    public EventRequestBody(String url, GroupedItems events)
    {
        this.url = url;
        this.events = events;
    }

    /**
     * FlatBuffers fills its buffer from the end toward the front, so the finished message starts
     * at position() and spans offset() bytes. For example, a 1024-byte backing array holding a
     * 100-byte message has position 924, and bytes 924 to 1023 are copied. Call this only after
     * finish.
     */
    public static byte[] toByteArray(FlatBufferBuilder fbb)
    {
        ByteBuffer buffer = fbb.dataBuffer();
        byte[] byteResult = buffer.array();
        int start = buffer.position();
        int size = fbb.offset();
        byte[] result = new byte[size];
        System.arraycopy(byteResult, start, result, 0, size);
        return result;
    }

    /**
     * Maps a null string to offset 0. addOffset with a default of 0 skips that offset, so a null
     * value becomes an absent field.
     */
    public static int createStringOffset(FlatBufferBuilder fbb, String value)
    {
        int offset = 0;
        if (value != null)
        {
            offset = fbb.createString(value);
        }
        return offset;
    }


    /**
     * Uncompressed layout: length and events table, length and device table, length and envelope,
     * then each group's masked bytes in group order. The offsets stored in the events table are
     * positions within that final run of bytes.
     */
    @Override public void writeContent(BufferedSink sink) throws IOException
    {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buffer);
        byte[] wbuf = null;
        try
        {
            List<ItemGroup> groups = events.getGroups();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int size = groups.size();

            byte[][] buffers = new byte[size][];
            // encodeEvents fills buffers with one entry per group, and the loop below appends them
            // after the three tables.
            wbuf = encodeEvents(cipher, size, groups, buffers);
            dos.writeInt(wbuf.length);
            dos.write(wbuf);


            wbuf = buildDeviceInfo();
            dos.writeInt(wbuf.length);
            dos.write(wbuf);

            // Must follow encodeEvents, which initialized the cipher, and buildDeviceInfo, which
            // set info.
            wbuf = buildEnvelope(cipher);
            dos.writeInt(wbuf.length);
            dos.write(wbuf);

            for (int i = 0; i < size; i++)
            {
                dos.write(buffers[i]);
            }


            wbuf = buffer.toByteArray();
        }

        catch (IOException e)
        {
            // IOExceptions pass through unchanged, and any other failure is wrapped, so callers
            // only ever see IOException.
            throw e;
        }
        catch (Exception e)
        {
            // The upload fails, so its events are kept for the next one.
            throw new IOException(e);
        }

        // nowrap set to true produces raw deflate with no zlib header or trailer.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try
        {
            DeflaterOutputStream deflaterOut = new DeflaterOutputStream(sink.outputStream(), deflater);
            DataOutputStream out = new DataOutputStream(deflaterOut);
            CRC32 crc = new CRC32();

            crc.update(wbuf);
            // CRC32 gives an unsigned 32-bit value in a long, and the cast keeps those same 32
            // bits as an int.
            int checksum = (int) crc.getValue();

            // Header fields in order: byte 8, byte 0, payload length, payload CRC, package-name
            // CRC, app version code, byte 1, the batch key, the batch type, then the payload
            // itself. ResponseHandler.parse expects the same leading 8 in replies.
            out.writeByte(8);
            out.writeByte(0);
            out.writeInt(wbuf.length);
            out.writeInt(checksum);
            crc.reset();

            // getBytes uses the platform default charset, so the checksum depends on that
            // encoding.
            crc.update(ProcessInfo.appContext.getPackageName().getBytes());
            checksum = (int) crc.getValue();

            out.writeInt(checksum);
            out.writeInt(AppInfoCache.getVersionCode(ProcessInfo.appContext));
            out.writeByte(1);
            // writeBytes keeps only the low byte of each char and writes no length, so the key's
            // extent is not marked in the stream.
            out.writeBytes(events.key == null ? "" : events.key);
            out.writeInt(events.type);
            out.write(wbuf);

            out.flush();
            // finish flushes the remaining compressed data without closing the sink. The finally
            // block's end call releases the Deflater's native memory even when a write fails.
            deflaterOut.finish();
            sink.flush();
        }
        finally
        {
            deflater.end();
        }

    }

    @Override public String getUrl()
    {
        return url;
    }

    @Override public void configure(Request.Builder builder)
    {
        builder.post(this);
        builder.header("Content-Encoding", "gzip");
    }


    /**
     * Generates a random 128-bit AES key and an IV, and initializes the cipher that buildEnvelope
     * later uses. Each group's items go into their own FlatBuffer, which is passed through
     * XorOutputStream with the byte 0x7f. A group table records the group key, the offset and the
     * length. The result table pairs the group vector with the AES key, encrypted by the RSA key
     * from RsaKeyConstants and Base64 encoded, and with the IV. If key generation or cipher setup
     * throws, the exception is swallowed and the method continues.
     */
    public final byte[] encodeEvents(Cipher cipher, final int size, List<ItemGroup> groups, final byte[][] buffers)
    {
        byte[] result = null;
        byte[] key = null;
        try
        {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey secretKey = keyGen.generateKey();
            key = secretKey.getEncoded();
        }
        catch (Exception e)
        {
            // no-op
        }


        byte[] iv = null;

        try
        {
            // For AES the block size is 16, so the IV is 16 random bytes.
            iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);

            final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

            final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        }
        catch (Exception e)
        {
            // no-op
        }

        FlatBufferBuilder builder = new FlatBufferBuilder();

        int[] itemGroupOffsets = new int[size];

        // offset is where each group's bytes begin in the data that writeContent appends. Groups
        // of 40 and 25 bytes get offsets 0 and 40.
        int offset = 0;
        int index = 0;
        for (ItemGroup group : groups)
        {
            // Every group must be a KeyedGroup, or the cast throws. writeContent then reports that
            // as an IOException.
            KeyedGroup items = (KeyedGroup)group;

            String keyValue = items.key;

            // each group's items are serialized into their own buffer
            FlatBufferBuilder itemBuilder = new FlatBufferBuilder();
            // keyLength stays 0, which equals the default, so field 4 is never actually stored.
            int keyLength = 0;
            if (items.items != null)
            {
                int len = items.items.size();

                int[] itemOffsets = new int[len];
                for (int i = 0; i < len; i++)
                {
                    EventInfo item = items.items.get(i);
                    long timestamp = item.timestamp;
                    byte eventType = (byte)item.eventType;
                    // All strings must be created before startObject, because FlatBuffers does not
                    // allow building a string while a table is open.
                    int typeOffset = itemBuilder.createString(item.tag);

                    int keyOffset = itemBuilder.createString(String.valueOf(item.id));
                    int keyValueOffset = itemBuilder.createString("");
                    int singleValue = item.count;

                    int labelOffset = itemBuilder.createString(item.label);
                    int valueOffset = itemBuilder.createString(item.value);
                    int extraOffset = itemBuilder.createString(item.extra);

                    int versionIdOffset = itemBuilder.createString("4");

                    // Eleven field slots. The add order below does not affect the layout of the
                    // result, only the slot numbers do.
                    itemBuilder.startObject(11);
                    itemBuilder.addLong(2, timestamp, 0L);

                    itemBuilder.addOffset(10, versionIdOffset, 0);
                    itemBuilder.addOffset(9, extraOffset, 0);
                    itemBuilder.addOffset(8, valueOffset, 0);

                    itemBuilder.addOffset(7, labelOffset, 0);
                    itemBuilder.addInt(6, singleValue, 0);
                    itemBuilder.addOffset(5, keyValueOffset, 0);
                    itemBuilder.addInt(4, keyLength, 0);
                    itemBuilder.addOffset(1, typeOffset, 0);
                    itemBuilder.addOffset(0, keyOffset, 0);
                    itemBuilder.addByte(3, eventType, 0);
                    int itemOffset = itemBuilder.endObject();

                    itemOffsets[i] = itemOffset;
                }

                // Vector elements are prepended, so adding them from last to first keeps item 0
                // first.
                itemBuilder.startVector(4, itemOffsets.length, 4);
                for (int j = itemOffsets.length - 1; j >= 0; j--)
                {
                    itemBuilder.addOffset(itemOffsets[j]);
                }
                int itemValuesOffset = itemBuilder.endVector();

                itemBuilder.startObject(1);
                itemBuilder.addOffset(0, itemValuesOffset, 0);
                int objectOffset = itemBuilder.endObject();
                itemBuilder.finish(objectOffset);
            }

            // When items is null the builder was never finished, bufSize is 0, nothing is written,
            // and the group gets an empty buffer.
            ByteBuffer buf = itemBuilder.dataBuffer();
            int bufSize = itemBuilder.offset();
            int bufStart = buf.position();
            byte[] raw = buf.array();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FilterOutputStream encryptedStream = new XorOutputStream(baos, (byte)0x7f);
            byte[] encrypted = null;
            try
            {
                encryptedStream.write(raw, bufStart, bufSize);
                encryptedStream.flush();
                encrypted = baos.toByteArray();
            }
            catch (IOException e)
            {
                // no op
            }
            finally
            {
                try
                {
                    encryptedStream.close();
                }
                catch (IOException e)
                {
                    // no op
                }
            }


            // If a write failed, encrypted stayed null. The empty array keeps the group with
            // length 0 and leaves offset unchanged.
            if (encrypted == null)
            {
                encrypted = new byte[0];
            }

            // A null group key gives offset 0, so the group id field is left out.
            int groupIdOffset = createStringOffset(builder, keyValue);
            int len = encrypted.length;
            builder.startObject(4);
            builder.addInt(2, len, 0);
            builder.addInt(1, offset, 0);
            builder.addOffset(0, groupIdOffset, 0);
            // false matches the default, so field 3 is not stored.
            builder.addBoolean(3, false, false);
            int groupOffset = builder.endObject();

            itemGroupOffsets[index] = groupOffset;
            // Advance only after recording this group's offset, so the next group starts where
            // this one ends.
            offset += encrypted.length;
            buffers[index] = encrypted;

            index ++;
        }

        EncryptionKey keyInfo = RsaKeyConstants.keyInfo;

        // The generated AES key is encrypted with the RSA key bytes, and keyId is written next to
        // it.
        byte[] encryptedKey = DeviceUtils.rsaEncrypt(keyInfo.keyBytes, key);

        // NO_PADDING drops trailing '=' and NO_WRAP drops line breaks, so each value is a single
        // unpadded line.
        String encodedKey = Base64.encodeToString(encryptedKey, Base64.NO_PADDING | Base64.NO_WRAP);
        String encodedIV = Base64.encodeToString(iv, Base64.NO_PADDING | Base64.NO_WRAP);

        int encodedKeyOffset = createStringOffset(builder, encodedKey);
        byte keyType = keyInfo.keyId;
        int encodeIvOffset = createStringOffset(builder, encodedIV);
        builder.startObject(5);

        builder.addOffset(4, encodeIvOffset, 0);
        builder.addOffset(2, encodedKeyOffset, 0);
        builder.addByte(3, keyType, 0);
        builder.addByte(1, (byte)0x01, 0);
        builder.addByte(0, (byte)0x01, 0);
        int dataKeyObjectOffset = builder.endObject();

        // Reverse loop for the same prepend reason as the item vector, keeping the group order.
        builder.startVector(4, itemGroupOffsets.length, 4);
        for (int i = itemGroupOffsets.length - 1; i >= 0; i--)
        {
            builder.addOffset(itemGroupOffsets[i]);
        }
        int itemsOffset = builder.endVector();

        // Root table: slot 0 holds the key table and slot 1 holds the group vector.
        builder.startObject(2);
        builder.addOffset(1, itemsOffset, 0);
        builder.addOffset(0, dataKeyObjectOffset, 0);
        int resultObjectOffset = builder.endObject();
        builder.finish(resultObjectOffset);
        result = toByteArray(builder);

        return result;
    }


    /**
     * Collects locale, time zone offset, IDs and package data into a new AnalyticsInfo kept in
     * info, then serializes an eight-slot identity table. Several values are fixed here: os and
     * ver are 0xff, the screen size is -1, and rooted and emulator are false.
     */
    public final byte[] buildDeviceInfo()
    {
        byte[] result = null;
        boolean rooted = false;
        boolean emulator = false;

        Context context = ProcessInfo.appContext;
        byte os = (byte)0xff;
        byte ver = (byte)0xff;
        String language = "";
        String timezone = null;
        int widthPx = -1;
        int heightPx = -1;

        // The first entry of the default locale list, for example en_US.
        language = LocaleListCompat.getDefault().get(0).toString();

        long t = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        // The zone offset in milliseconds becomes minutes. UTC+5:30 gives 19800000 ms, which is
        // 330, and that fits easily in a short.
        short tz = (short)(cal.getTimeZone().getOffset(cal.getTimeInMillis()) / 1000 / 60);
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        String version = android.os.Build.VERSION.RELEASE;
        long ram = -1;

        AnalyticsInfo.DeviceInfo device = new AnalyticsInfo.DeviceInfo(
                null,
                null,
                false,
                os,
                ver,
                timezone,
                language,
                "",
                t,
                tz,
                heightPx,
                widthPx,
                apiLevel,
                version,
                rooted,
                emulator,
                ram,
                "N/A",
                "N/A"
        );

        String deviceId = DeviceIds.getDeviceId();
        String sessionId = DeviceIds.getSessionId();
        String sdkName = "xsdaAnalytics";
        String packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        // An unknown package throws NameNotFoundException. It is caught here, and pi stays null.
        try
        {
            pi = pm.getPackageInfo(packageName, 0);
        }
        catch (Exception e)
        {
            // package info stays null
        }


        AnalyticsInfo.AppInfo appInfo = null;
        if (pi != null)
        {
            String appKey = ProcessInfo.getAppId();
            String channel = null;

            String installer = pm.getInstallerPackageName(packageName);
            List<String> tags = AppStorage.getDefaultTags();

            long firstInstallTime = pi.firstInstallTime;
            long lastUpdateTime = pi.lastUpdateTime;
            int versionCode = AppInfoCache.getVersionCode(context);
            appInfo = new AnalyticsInfo.AppInfo(
                    deviceId,
                    sessionId,
                    sdkName,
                    packageName,
                    versionCode,
                    appKey,
                    channel,
                    installer,
                    firstInstallTime,
                    lastUpdateTime,
                    (short)0,
                    tags,
                    "",
                    "",
                    ""
            );
        }

        String debugTag = null;

        AnalyticsInfo.Options options = new AnalyticsInfo.Options(
                debugTag,
                false,
                false,
                -1
        );

        // Stored so that buildEnvelope can read the same values.
        info = new AnalyticsInfo(device, appInfo, options);


        FlatBufferBuilder builder = new FlatBufferBuilder();

        AnalyticsInfo.AppInfo app = info.app;
        AnalyticsInfo.DeviceInfo deviceInfo = info.device;

        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        int packageNameOffset = createStringOffset(builder, ProcessInfo.appContext.getPackageName());


        int appKeyOffset = createStringOffset(builder, app.appKey);

        int versionCode = app.versionCode;

        int sessionIdOffset = createStringOffset(builder, app.sessionId);

        // deviceInfo.deviceId is always null, so slot 5 is left out.
        int appIdOffset = createStringOffset(builder, deviceInfo.deviceId);

        int deviceIdOffset = createStringOffset(builder, app.deviceId);
        int appNameOffset = createStringOffset(builder, app.appName);

        // Slot 0 is the API level, slot 3 the version code, and the string slots are set only when
        // the string is non-null.
        builder.startObject(8);

        builder.addOffset(7, appNameOffset, 0);

        builder.addOffset(6, deviceIdOffset, 0);

        builder.addOffset(5, appIdOffset, 0);

        builder.addOffset(4, sessionIdOffset, 0);

        builder.addInt(3, versionCode, 0);

        builder.addOffset(2, appKeyOffset, 0);

        builder.addOffset(1, packageNameOffset, 0);
        builder.addInt(0, sdkVersion, 0);
        int payload = builder.endObject();

        builder.finish(payload);

        result = toByteArray(builder);
        return result;
    }

    /**
     * Writes a root table with four slots: device details, app details, options, and the network
     * and SIM operator names. The operator table is encrypted with the cipher from encodeEvents
     * and Base64 encoded. It needs info set and the cipher initialized. If any step inside the try
     * fails, it returns an empty array, and writeContent then writes a length of 0.
     */
    public final byte[] buildEnvelope(Cipher cipher)
    {
        byte[] result = null;
        FlatBufferBuilder builder = new FlatBufferBuilder();

        AnalyticsInfo.DeviceInfo deviceInfo = info.device;

        // deviceModel and timezone are always null, so slots 0 and 4 are absent.
        int deviceModelOffset = createStringOffset(builder, deviceInfo.deviceModel);
        boolean limitAdTracking = deviceInfo.limitAdTracking;
        byte platform = deviceInfo.platform;
        byte locale = deviceInfo.locale;
        int timezoneOffset = createStringOffset(builder, deviceInfo.timezone);
        int languageOffset = createStringOffset(builder, deviceInfo.language);
        int carrierOffset = createStringOffset(builder, deviceInfo.carrier);

        long t2 = System.currentTimeMillis();

        short timezoneMinutes = deviceInfo.timezoneOffset;
        int screenWidth = deviceInfo.screenWidth;
        int screenHeight = deviceInfo.screenHeight;
        int versionOffset = createStringOffset(builder, android.os.Build.VERSION.RELEASE);
        boolean rooted = deviceInfo.rooted;

        boolean emulator = deviceInfo.emulator;
        int oaidHashCodeOffset = 0;
        long totalStorageSize = 0;
        long freeStorageSize = 0;



        // Seventeen slots. Storage sizes and slot 16 are zero, which equals their defaults, so
        // they are not stored.
        builder.startObject(17);
        builder.addLong(15, totalStorageSize, 0L);
        builder.addLong(14, freeStorageSize, 0L);
        builder.addLong(7, t2, 0L);
        builder.addInt(16, oaidHashCodeOffset, 0);

        builder.addOffset(11, versionOffset, 0);

        builder.addInt(10, screenHeight, 0);
        builder.addInt(9, screenWidth, 0);

        builder.addOffset(6, carrierOffset, 0);
        builder.addOffset(5, languageOffset, 0);
        builder.addOffset(4, timezoneOffset, 0);

        builder.addOffset(0, deviceModelOffset, 0);

        builder.addShort(8, timezoneMinutes, 0);
        builder.addBoolean(13, emulator, false);
        builder.addBoolean(12, rooted, false);

        builder.addByte(3, locale, 0);
        builder.addByte(2, platform, 0);
        builder.addBoolean(1, limitAdTracking, false);
        int restPayloadOffset = builder.endObject();

        AnalyticsInfo.AppInfo appInfo = info.app;

        int size;


        int[] extrasOffsets = null;
        int extrasOffset = 0;

        // The extras vector is built only when the list exists. Otherwise slot 6 receives offset 0
        // and is absent.
        if (appInfo.extras != null)
        {
            size = appInfo.extras.size();
            extrasOffsets = new int[size];
            for (int i = 0; i < size; i++)
            {
                String extra = appInfo.extras.get(i);

                extrasOffsets[i] = createStringOffset(builder, extra);

            }


            builder.startVector(4, size, 4);
            for (int i = size - 1; i >= 0; i--)
            {
                builder.addOffset(extrasOffsets[i]);
            }
            extrasOffset = builder.endVector();
        }


        int sdkNameOffset = createStringOffset(builder, "xsdaAnalytics");

        int appVersionOffset = createStringOffset(builder, appInfo.versionName);

        int installerOffset = createStringOffset(builder, appInfo.installer);

        long firstInstallTime = appInfo.firstInstallTime;
        long lastUpdateTime = appInfo.lastUpdateTime;
        short flags = appInfo.flags;

        int appLabelTagOffset = createStringOffset(builder, appInfo.tag);
        int appLabelTagValueOffset = createStringOffset(builder, appInfo.label);

        builder.startObject(9);
        builder.addLong(4, lastUpdateTime, 0L);
        builder.addLong(3, firstInstallTime, 0L);

        builder.addOffset(8, appLabelTagValueOffset, 0);

        builder.addOffset(7, appLabelTagOffset, 0);

        builder.addOffset(6, extrasOffset, 0);
        builder.addOffset(2, installerOffset, 0);

        builder.addOffset(1, appVersionOffset, 0);
        builder.addOffset(0, sdkNameOffset, 0);
        builder.addShort(5, flags, 0);
        int appInfoOffset = builder.endObject();

        AnalyticsInfo.Options options = info.options;


        // Both offsets stay 0, so slots 0 and 3 of the options table are never written.
        int debugTagOffset = 0;

        int channelOffset = 0;


        boolean optIn = options.optIn;
        boolean debug = options.debug;
        int level = options.level;
        builder.startObject(5);
        builder.addInt(4, level, 0);
        builder.addOffset(3, channelOffset, 0);
        builder.addOffset(0, debugTagOffset, 0);

        builder.addBoolean(2, debug, false);
        builder.addBoolean(1, optIn, false);

        int optionsOffset = builder.endObject();

        // A separate builder lets the operator table be serialized and encrypted as standalone
        // bytes before it is nested as a string.
        FlatBufferBuilder fbb2 = new FlatBufferBuilder(0);


        String networkOperatorName = OperatorInfo.getNetworkOperator(ProcessInfo.appContext);

        String simOperator = OperatorInfo.getSimOperator(ProcessInfo.appContext);
        int networkOpNameOffset = createStringOffset(fbb2, networkOperatorName);
        int simOperatorOffset = createStringOffset(fbb2, simOperator);

        fbb2.startObject(4);
        fbb2.addOffset(3, simOperatorOffset, 0);

        fbb2.addOffset(2, networkOpNameOffset, 0);

        // Zero offsets with a default of 0 are skipped, so only slots 2 and 3 carry data.
        fbb2.addOffset(1, 0, 0);
        fbb2.addOffset(0, 0, 0);

        fbb2.finish(fbb2.endObject());
        ByteBuffer buf = fbb2.dataBuffer();
        int size2 = fbb2.offset();
        byte[] raw = new byte[size2];
        System.arraycopy(buf.array(), buf.position(), raw, 0, size2);

        String operators = null;
        try
        {
            // Uses the key and IV set in encodeEvents. PKCS5 padding rounds the output up to a
            // whole number of 16-byte blocks, so 37 bytes become 48.
            byte[] encrypted = cipher.doFinal(raw);

            operators = Base64.encodeToString(encrypted, Base64.NO_PADDING | Base64.NO_WRAP);

            int operatorsOffset = createStringOffset(builder, operators);

            builder.startObject(4);
            builder.addOffset(3, operatorsOffset, 0);

            builder.addOffset(2, optionsOffset, 0);

            builder.addOffset(1, appInfoOffset, 0);
            builder.addOffset(0, restPayloadOffset, 0);

            builder.finish(builder.endObject());
            result = toByteArray(builder);
        }
        catch (Exception e)
        {
            result = new byte[]{};
        }

        return result;
    }
}
