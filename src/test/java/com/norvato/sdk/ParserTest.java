package com.norvato.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import analyticsserver.AnalyticsServer;

import com.google.flatbuffers.FlatBufferBuilder;
import com.norvato.sdk.analytics.AppStorage;
import com.norvato.sdk.analytics.ConfigParser;
import com.norvato.sdk.analytics.EventLog;
import com.norvato.sdk.analytics.GroupedItems;
import com.norvato.sdk.analytics.ProcessInfo;
import com.norvato.sdk.analytics.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Before
    public void setUp() {
        // These tests never call initSDK, so the shared context that AppStorage relies on is set
        // straight from Robolectric's application before each test.
        ProcessInfo.appContext = RuntimeEnvironment.getApplication();
    }

    static Response response(byte[] body) {
        // Gives a bare 200 OK HTTP/1.1 response around the bytes, with no media type; the request
        // URL is only there because the builder needs one.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(body, null)).build();
    }

    /**
     * The inner table puts the id in field 0, the channel in field 1 and the flags as a short in
     * field 4. The outer table points to it from field 3.
     */
    static byte[] answer(String xsdaId, String channel, int flags) throws Exception {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int tag = b.createString(xsdaId);
        int value = b.createString(channel);
        b.startObject(6);
        b.addOffset(0, tag, 0);
        b.addOffset(1, value, 0);
        b.addShort(4, (short) flags, 0);
        int record = b.endObject();
        b.startObject(4);
        b.addOffset(3, record, 0);
        b.finish(b.endObject());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two zero bytes go ahead of the frame. The version byte therefore lands at index 2, the
        // length at 3 to 6 and the big-endian CRC at 7 to 10.
        new DataOutputStream(out).writeShort(0);
        return AnalyticsServer.frame(out, 9, b.sizedByteArray(), (byte) 'k');
    }

    static int parse(byte[] frame) {
        // Only the result code is returned. Whatever the parser stored is checked through
        // AppStorage afterwards.
        return new ConfigParser().parse(response(frame)).code;
    }

    @Test
    public void configParserChannelAndIdRules() throws Exception {
        // Even with the force-id flag set, an empty id leaves no id stored. The return code here
        // is not checked.
        parse(answer("", "", 1));
        assertFalse(AppStorage.hasXsdaId());
        // The steps below depend on what earlier parses stored, so their order matters: id1 and
        // channel 200001 must be saved first.
        assertEquals(0, parse(answer("id1", "200001", 0)));
        assertEquals("200001", AppStorage.getString("xsda_ch", ""));
        // a channel other than the default is kept unless bit 2 forces it
        parse(answer("id1", "300001", 0));
        assertEquals("200001", AppStorage.getString("xsda_ch", ""));
        parse(answer("id1", "300001", 2));
        assertEquals("300001", AppStorage.getString("xsda_ch", ""));

        // a stored id stays unless bit 1 forces the new one
        parse(answer("id2", "", 0));
        assertEquals("id1", AppStorage.getString("xsda_id", ""));
        parse(answer("id2", "", 1));
        assertEquals("id2", AppStorage.getString("xsda_id", ""));
    }

    @Test
    public void framesWithWrongVersionCrcOrLengthAreRefused() throws Exception {
        // Each copy breaks one check. Index 2 turns version 9 into 8, index 10 flips the CRC's
        // lowest byte, and the copy one byte short no longer matches its length field.
        byte[] good = answer("id1", "200001", 0);
        byte[] version = good.clone();
        version[2] = 8;
        byte[] crc = good.clone();
        crc[10] ^= 1;
        byte[] shortBody = Arrays.copyOf(good, good.length - 1);
        for (byte[] bad : new byte[][]{version, crc, shortBody}) {
            assertEquals(-3, parse(bad));
        }

        // An ack frame has no prefix, so index 0 is its version byte (8) and index 8 is the CRC's
        // lowest byte. The cases below change exactly those bytes.
        byte[] ack = AnalyticsServer.ackFrame(true);
        assertEquals(0, handle(ack));
        assertEquals(-3, handle(AnalyticsServer.ackFrame(false)));
        byte[] magic = ack.clone();
        magic[0] = 9;
        byte[] ackCrc = ack.clone();
        ackCrc[8] ^= 1;
        assertEquals(-3, handle(magic));
        assertEquals(-3, handle(ackCrc));
    }

    static int handle(byte[] frame) {
        // The handler is given an empty GroupedItems, since only the frame checks and the ack flag
        // decide its code here.
        return new ResponseHandler(new GroupedItems(new ArrayList<EventLog>(), "", 0)).parse(response(frame)).code;
    }
}
