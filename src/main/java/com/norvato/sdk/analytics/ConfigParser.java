/*
 * Decodes the server's binary config response and applies it to local storage. parse checks a
 * framed header: a two-byte magic, version byte 9, a length and a CRC32. Only a frame that passes
 * these checks reaches handlePayload. That method passes the body through XorInflaterInputStream,
 * reads it with EventBatch, and stores the token, first server time, channel and id. Every failure
 * path yields a Result with code -3.
 */
package com.norvato.sdk.analytics;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import okhttp3.Response;

import okio.BufferedSource;

public class ConfigParser extends ResponseParser {

    @Override
    public Result parse(Response response) {
        // Starts as a failure (-3) carrying the HTTP status, and is replaced only when the frame
        // validates and the payload is handled.
        Result blob = new Result(-3, response.code());
        BufferedSource content = response.body().source();
        try {
            // The magic value is read only to advance past it and is never compared.
            short magic = content.readShort();
            byte version = content.readByte();
            if (version == 9) {
                int length = content.readInt();
                // readInt gives a signed int widened to long. The comparison below casts the CRC
                // to int so both sides share the same sign: a CRC of 0xFFFFFFFF becomes -1 and
                // matches a stored -1.
                long checksum = content.readInt();
                // request(length) buffers ahead and returns false when the body holds fewer than
                // length bytes, so a truncated body is rejected instead of throwing in readFully.
                if (length >= 0 && content.request(length)) {
                    byte[] streamBytes = new byte[length];
                    content.readFully(streamBytes);
                    CRC32 crc32 = new CRC32();
                    crc32.update(streamBytes);
                    if ((int) crc32.getValue() == checksum) {
                        blob = handlePayload(streamBytes);
                    }
                }
            }
        } catch (Exception e) {
        }
        return blob;
    }

    public RemoteConfig parseConfig(ByteBuffer buffer) {
        EventRecord event = EventBatch.getRootAsEventBatch(buffer)
                .getEvent();
        RemoteConfig rconfig = null;
        if (event != null) {
            rconfig = new RemoteConfig(event.getValue(), event.getTag(), event.getSource(), event.getTimestamp(), event.getFlags(), event.getExtra());
        }
        return rconfig;
    }

    public final Result handlePayload(byte[] streamBytes) {
        XorInflaterInputStream inputStream = new XorInflaterInputStream(new ByteArrayInputStream(streamBytes), (byte) 'k');
        try {
            byte[] contentBody = DeviceUtils.readStreamBytes(inputStream);
            ByteBuffer bb = ByteBuffer.wrap(contentBody);
            RemoteConfig rconfig = parseConfig(bb);
            if (rconfig != null) {
                AppStorage.setToken(rconfig.token);
                // The server time is saved only once; a stored value above 0 is never overwritten.
                if (rconfig.serverTime > 0 && AppStorage.getLong("xrh_act_ser_time", 0) <= 0) {
                    if (rconfig.serverTime > 0) {
                        AppStorage.putLong("xrh_act_ser_time", rconfig.serverTime);
                    }
                }

                String channel = rconfig.channel;
                // When the local channel is empty or the default 100000, any different server
                // channel replaces it regardless of bit 2; otherwise bit 2 alone decides. Example:
                // local 100000 with server 200300 stores 200300, while local 200300 with bit 2
                // clear keeps 200300.
                boolean overrideChannel = (rconfig.flags & 2) == 2;
                if (!TextUtils.isEmpty(channel)) {
                    String localChl = AppStorage.getString("xsda_ch", "");
                    if (TextUtils.isEmpty(localChl)) {
                        localChl = "100000";
                    }
                    if ("100000".equals(localChl)) {
                        overrideChannel = !channel.equals(localChl);
                    }
                    if (overrideChannel) {
                        AppStorage.setChannel(channel);
                    }
                }

                String xsdaId = rconfig.key;
                // A server id replaces a stored one only when bit 1 of flags is set. With no
                // stored id, any non-empty server id is taken.
                boolean forceXsdaId = (rconfig.flags & 1) == 1;
                boolean overrideXsdaId = false;
                if (!TextUtils.isEmpty(xsdaId)) {
                    overrideXsdaId = forceXsdaId;
                    if (!AppStorage.hasXsdaId()) {
                        overrideXsdaId = true;
                    }
                }
                if (overrideXsdaId) {
                    AppStorage.setXsdaId(xsdaId);
                }
                // Success is 0 with status 200. A null config instead falls through to -3 built
                // with the single-argument constructor.
                return new Result(0, 200);
            }
        } catch (Exception e) {
            // Decoding errors report -3 with status 200, since the response itself was received.
            return new Result(-3, 200);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return new Result(-3);
    }
}
