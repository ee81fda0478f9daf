/*
 * Stand-in for the xsda analytics server, which can't be had here. A small HTTP server on a
 * loopback port that reads the SDK's upload format and answers as the SDK expects: events get an
 * ack, reports get an xsda id, a token, the server time and a channel. Written from the SDK's own
 * encoders and parsers. Run on its own: java analyticsserver.AnalyticsServer PACKAGE [PORT].
 */
package analyticsserver;

import com.google.flatbuffers.FlatBufferBuilder;
import com.norvato.sdk.analytics.Endpoints;
import com.norvato.sdk.analytics.RsaKeyConstants;
import com.sun.net.httpserver.HttpExchange;
import com.norvato.sdk.analytics.Endpoints;
import com.norvato.sdk.analytics.RsaKeyConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class AnalyticsServer {

    /** An event as it arrived. */
    public static class Event {
        public final String id;
        public final String module;
        public final Map<String, Object> params;

        Event(String id, String module, Map<String, Object> params) {
            this.id = id;
            this.module = module;
            this.params = params;
        }
    }

    /** A report as it arrived, with the xsda id it was given. */
    public static class Report {
        public final String reason;
        public final String deviceId;
        public final String xsdaId;

        Report(String reason, String deviceId, String xsdaId) {
            this.reason = reason;
            this.deviceId = deviceId;
            this.xsdaId = xsdaId;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    public final Map<String, String> xsdaIds = new HashMap<>();
    public final byte[] publicKey;
    /** The package whose uploads pass the checks. */
    public volatile String packageName;
    /** The channel handed out with each report; none unless set. */
    public volatile String channel;
    public volatile String lastToken;
    public volatile long lastServerTime;
    public final HttpServer http;

    public AnalyticsServer(String packageName, int port) throws Exception {
        this.packageName = packageName;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        publicKey = generator.generateKeyPair().getPublic().getEncoded();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Points the SDK at this server: both endpoints, and its public key into the SDK's key. */
    public void pointSdkHere() {
        Endpoints.uploadUrl = url("/upload");
        Endpoints.configUrl = url("/config");
        System.arraycopy(publicKey, 0, RsaKeyConstants.keyBytes, 0, publicKey.length);
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            answer = answer(readAll(new InflaterInputStream(exchange.getRequestBody(), new Inflater(true))));
        } catch (Exception e) {
            answer = ackFrame(false);
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    byte[] answer(byte[] request) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int magic = in.readByte();
        int zero = in.readByte();
        int length = in.readInt();
        int crc = in.readInt();
        int packageCrc = in.readInt();
        in.readInt(); // version code
        int one = in.readByte();
        byte[] key = new byte[request.length - 23 - length];
        in.readFully(key);
        int type = in.readInt();
        byte[] payload = new byte[length];
        in.readFully(payload);
        if (magic != 8 || zero != 0 || one != 1 || crc != crc(payload)
                || packageCrc != crc(packageName.getBytes(StandardCharsets.UTF_8))) {
            return ackFrame(false);
        }
        ByteBuffer p = ByteBuffer.wrap(payload);
        int eventsStart = 4;
        int appStart = eventsStart + p.getInt(0) + 4;
        int envelopeStart = appStart + p.getInt(appStart - 4) + 4;
        int groupsStart = envelopeStart + p.getInt(envelopeStart - 4);
        if (type == 1) {
            ByteBuffer app = slice(payload, appStart);
            String deviceId = string(app, root(app), 6);
            return report(new String(key, StandardCharsets.UTF_8), deviceId);
        }
        ByteBuffer table = slice(payload, eventsStart);
        List<Event> arrived = new ArrayList<>();
        int groups = vector(table, root(table), 1);
        for (int g = 0; g < vectorLength(table, groups); g++) {
            int group = indirect(table, groups + 4 + 4 * g);
            byte[] items = new byte[intField(table, group, 2)];
            System.arraycopy(payload, groupsStart + intField(table, group, 1), items, 0, items.length);
            for (int i = 0; i < items.length; i++) {
                items[i] ^= 0x7f;
            }
            ByteBuffer itemTable = ByteBuffer.wrap(items).order(ByteOrder.LITTLE_ENDIAN);
            int list = vector(itemTable, root(itemTable), 0);
            for (int i = 0; i < vectorLength(itemTable, list); i++) {
                int item = indirect(itemTable, list + 4 + 4 * i);
                arrived.add(new Event(string(itemTable, item, 0), string(itemTable, item, 1),
                        params(string(itemTable, item, 8))));
            }
        }
        for (Event e : arrived) {
            events.add(e);
            System.out.println("event " + e.id + " module " + e.module + " params " + e.params);
        }
        return ackFrame(true);
    }

    static Map<String, Object> params(String encoded) throws Exception {
        byte[] json = readAll(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)),
                new Inflater(true)));
        JSONObject object = new JSONObject(new String(json, StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String name = keys.next();
            params.put(name, object.get(name));
        }
        return params;
    }

    byte[] report(String reason, String deviceId) throws IOException {
        String xsdaId;
        synchronized (xsdaIds) {
            xsdaId = xsdaIds.get(deviceId);
            if (xsdaId == null) {
                xsdaIds.put(deviceId, xsdaId = UUID.randomUUID().toString());
            }
        }
        lastToken = UUID.randomUUID().toString();
        lastServerTime = System.currentTimeMillis();
        FlatBufferBuilder b = new FlatBufferBuilder();
        int tag = b.createString(xsdaId);
        int value = channel == null ? 0 : b.createString(channel);
        int source = b.createString(lastToken);
        b.startObject(6);
        b.addLong(3, lastServerTime, 0L);
        b.addOffset(0, tag, 0);
        b.addOffset(1, value, 0);
        b.addOffset(2, source, 0);
        int record = b.endObject();
        b.startObject(4);
        b.addOffset(3, record, 0);
        b.finish(b.endObject());
        reports.add(new Report(reason, deviceId, xsdaId));
        System.out.println("report " + reason + " device " + deviceId + " xsda id " + xsdaId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeShort(0);
        return frame(out, 9, b.sizedByteArray(), (byte) 'k');
    }

    public static byte[] ackFrame(boolean ok) throws IOException {
        FlatBufferBuilder b = new FlatBufferBuilder();
        b.startObject(1);
        b.addBoolean(0, ok, false);
        int flag = b.endObject();
        b.startObject(5);
        b.addInt(1, 0, 0);
        b.addByte(3, (byte) 1, 0);
        b.addOffset(4, flag, 0);
        b.finish(b.endObject());
        return frame(new ByteArrayOutputStream(), 8, b.sizedByteArray(), (byte) 0x7f);
    }

    /** Appends the version byte, length, CRC32 and the body: raw deflate XORed with the key. */
    public static byte[] frame(ByteArrayOutputStream out, int version, byte[] body, byte xor) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream d = new DeflaterOutputStream(packed, deflater)) {
            d.write(body);
        }
        deflater.end();
        byte[] bytes = packed.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= xor;
        }
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(version);
        data.writeInt(bytes.length);
        data.writeInt(crc(bytes));
        data.write(bytes);
        return out.toByteArray();
    }

    static int crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // Minimal flatbuffer reading: tables, strings and vectors of tables.

    static ByteBuffer slice(byte[] payload, int start) {
        ByteBuffer b = ByteBuffer.wrap(payload);
        b.position(start);
        return b.slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    static int root(ByteBuffer b) {
        return b.getInt(0);
    }

    /** The position of a field's value, or -1 when the table lacks it. */
    static int field(ByteBuffer b, int table, int index) {
        int vtable = table - b.getInt(table);
        int slot = 4 + 2 * index;
        int offset = slot < b.getShort(vtable) ? b.getShort(vtable + slot) : 0;
        return offset == 0 ? -1 : table + offset;
    }

    static int intField(ByteBuffer b, int table, int index) {
        int at = field(b, table, index);
        return at < 0 ? 0 : b.getInt(at);
    }

    static int indirect(ByteBuffer b, int at) {
        return at + b.getInt(at);
    }

    static int vector(ByteBuffer b, int table, int index) {
        int at = field(b, table, index);
        return at < 0 ? -1 : indirect(b, at);
    }

    static int vectorLength(ByteBuffer b, int vector) {
        return vector < 0 ? 0 : b.getInt(vector);
    }

    static String string(ByteBuffer b, int table, int index) {
        int at = vector(b, table, index);
        if (at < 0) {
            return null;
        }
        byte[] bytes = new byte[b.getInt(at)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = b.get(at + 4 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        AnalyticsServer server = new AnalyticsServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("analytics stand-in at " + server.url("/") + " public key "
                + Base64.getEncoder().encodeToString(server.publicKey));
    }
}
