package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for two things the viewer talks to: the MorseHub relay server and, behind it, the user's
 * MorseHub phone (the host). It is not the real server or phone. It speaks the relay protocol of
 * the README ("Relay protocol"): GET /api/config from its own settings, POST /api/blob/del, blob
 * GET/PUT, the pairing claim POST /api/pair and the WebSocket /api/ws with store and forward by seq,
 * and serves the relay's test line (Try It) at /test/call.
 * As the host phone it makes pairing codes, seals its records with the account key by the rules of
 * app.core.PairingCrypto (copied here, since the phone has its own implementation), answers what
 * the viewer waits for (send status, pset and pkreq replies, acks) from what it was given, and takes
 * host data through a small admin API under /host/ (see the README). Run alone:
 * java -cp <classes>:<okhttp, okio, kotlin-stdlib, mockwebserver, org.json (android-all) jars>
 * standin.RelayStandIn [port] [settings.json]
 */
public final class RelayStandIn extends Dispatcher {
    static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final SecureRandom RNG = new SecureRandom();

    public final MockWebServer server = new MockWebServer();
    /** What GET /api/config returns; set from the settings file or POST /host/config. */
    public JSONObject config = new JSONObject();
    /** The viewer release served at /download/viewer.apk; made by POST /host/apk. */
    public byte[] apk;
    public final String uid = "u-" + b64(random(9));
    /** Record keys by version; version 1 is the secret of the first pairing code. */
    public final LinkedHashMap<Integer, byte[]> keys = new LinkedHashMap<>();
    public int kv;
    /** Unclaimed pairing codes: bid to code. */
    public final Map<String, String> offers = new HashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** The stored record log, in seq order. */
    public final List<JSONObject> log = new ArrayList<>();
    public long seq;
    public final Map<String, byte[]> blobs = new HashMap<>();
    public boolean phoneOnline = true;
    public boolean phoneAnswers = true;
    public long phoneAt = System.currentTimeMillis();
    public String phoneVersion = "1.0";
    public String paused;
    public JSONObject plan;
    /** The phone's own state: its settings, the current call and the pickup state it publishes. */
    public final JSONObject phoneSettings = new JSONObject();
    public JSONObject call;
    public JSONObject pickup;
    public int contactGen;
    /** Transcripts the phone holds, by voice-note record id. */
    public final Map<String, String> noteTexts = new HashMap<>();
    /** The file GET /api/voice/model serves (POST /host/model {size}); null serves 404. */
    public byte[] model;
    /** Tickets the phone issued for "beta" (Try It), each good for one call of the test line. */
    public final Set<String> tickets = new HashSet<>();

    /** One paired viewer. */
    public static final class Device {
        public final String bid;
        public String token;
        public String devpub;
        public String label;
        public boolean revoked;
        public final List<WebSocket> sockets = new ArrayList<>();

        Device(String bid) {
            this.bid = bid;
        }
    }

    public static void main(String[] args) throws Exception {
        RelayStandIn s = new RelayStandIn();
        if (args.length > 1) {
            s.config = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("relay stand-in at " + s.url() + "  (pairing code: POST " + s.url() + "/host/code)");
    }

    public RelayStandIn() {
        try {
            phoneSettings.put("callsOn", true).put("dirOn", false).put("dirRead", false).put("dirTyping", false)
                    .put("pm", "arrival");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void start(int port) throws Exception {
        server.setDispatcher(this);
        server.start(port);
        // The relay offers its test line (Try It) on loopback, the only plain http the viewer takes.
        if (!config.has("testCall")) config.put("testCall", "http://127.0.0.1:" + server.getPort() + "/test/call");
    }

    /** The base URL to store as the viewer's "relay" preference. */
    public String url() {
        String u = server.url("/").toString();
        return u.substring(0, u.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest req) {
        String path = req.getPath() == null ? "" : req.getPath();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        try {
            synchronized (this) {
                if (path.equals("/api/ws")) return new MockResponse().withWebSocketUpgrade(new Link(this));
                if (path.equals("/api/config")) return json(200, config);
                if (path.equals("/api/voice/model")) return model(req.getHeader("Range"));
                if (path.equals("/download/viewer.apk") && apk != null) return new MockResponse().setBody(new Buffer().write(apk));
                byte[] body = req.getBody().readByteArray();
                if (path.equals("/api/blob/del")) return blobDel(new JSONObject(utf8(body)));
                if (path.startsWith("/api/blob/")) return blob(req.getMethod(), path.substring(10), req.getHeader("Authorization"), body);
                if (path.equals("/api/pair")) return claim(new JSONObject(utf8(body)));
                if (path.equals("/test/call")) return testCall(new JSONObject(utf8(body)));
                if (path.startsWith("/host/")) return admin(req.getMethod(), path.substring(6), body.length == 0 ? new JSONObject() : new JSONObject(utf8(body)));
            }
        } catch (Exception e) {
            return json(400, obj("error", String.valueOf(e.getMessage())));
        }
        return json(404, obj("error", "not found"));
    }

    // ---- relay HTTP ----

    Device byToken(String token) {
        for (Device d : devices.values()) if (!d.revoked && d.token != null && d.token.equals(token)) return d;
        return null;
    }

    MockResponse blobDel(JSONObject j) {
        if (byToken(j.optString("token")) == null) return json(401, obj("error", "auth"));
        JSONArray ids = j.optJSONArray("ids");
        // The relay takes at most 100 ids per call, as the viewer sends them.
        for (int i = 0; ids != null && i < Math.min(100, ids.length()); i++) blobs.remove(ids.optString(i));
        return json(200, new JSONObject());
    }

    MockResponse blob(String method, String id, String auth, byte[] body) {
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (byToken(token) == null) return json(401, obj("error", "auth"));
        if (!id.matches("^x-[A-Za-z0-9_-]{22}$")) return json(400, obj("error", "id"));
        if ("PUT".equals(method)) {
            if (body.length > 20 * 1024 * 1024) return json(413, obj("error", "size"));
            blobs.put(id, body);
            return json(200, new JSONObject());
        }
        byte[] b = blobs.get(id);
        if (b == null) return json(404, obj("error", "expired"));
        return new MockResponse().setResponseCode(200).setBody(new Buffer().write(b));
    }

    /** The voice model file, whole or from a "bytes=n-" range, as a file server answers. */
    MockResponse model(String range) {
        if (model == null) return json(404, obj("error", "not found"));
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (from >= model.length && from > 0) return new MockResponse().setResponseCode(416);
        MockResponse r = new MockResponse().setBody(new Buffer().write(model, (int) from, model.length - (int) from));
        if (from == 0) return r.setResponseCode(200);
        return r.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (model.length - 1) + "/" + model.length);
    }

    /**
     * The test line (Try It): called with a ticket the phone issued for "beta", it calls the
     * personal phone, which turns the call away to the viewer. It rings nothing here: whoever plays
     * the carrier rings the viewer. A ticket the phone did not issue, or one used, is refused.
     */
    MockResponse testCall(JSONObject j) throws Exception {
        if (!tickets.remove(j.optString("ticket"))) return json(200, obj("ok", false).put("reason", "ticket"));
        return json(200, obj("ok", true));
    }

    /** The pairing claim: the code's bid, the device key, and a bind sealed with the code's secret. */
    MockResponse claim(JSONObject j) throws Exception {
        String bid = j.optString("bid");
        String code = offers.get(bid);
        if (code == null) return json(404, obj("error", "code"));
        byte[] secret = keys.get(1);
        JSONObject bind = j.getJSONObject("bind");
        byte[] aad = ("mh1b|" + bid + "|" + bind.getString("id")).getBytes(StandardCharsets.UTF_8);
        String devpub = j.getString("devpub");
        // The phone checks the bind: only a holder of the code's secret can make it.
        String sealedPub;
        try {
            sealedPub = utf8(gcm(Cipher.DECRYPT_MODE, secret, unb64(bind.getString("iv")), aad, unb64(bind.getString("ct"))));
        } catch (Exception e) {
            return json(403, obj("error", "bind"));
        }
        if (!sealedPub.equals(devpub)) return json(403, obj("error", "bind"));
        offers.remove(bid);
        Device d = new Device(bid);
        d.token = "t-" + b64(random(24));
        d.devpub = devpub;
        d.label = j.optString("label");
        devices.put(bid, d);
        return json(200, new JSONObject().put("uid", uid).put("token", d.token));
    }

    // ---- the WebSocket ----

    /** The relay end of one viewer socket. */
    static final class Link extends WebSocketListener {
        final RelayStandIn relay;
        Device device;

        Link(RelayStandIn relay) {
            this.relay = relay;
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (relay) {
                try {
                    relay.onFrame(this, ws, new JSONObject(text));
                } catch (Exception e) {
                    ws.close(1011, "bad frame");
                }
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // The relay answers a viewer's close, so both ends are done.
            ws.close(code, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            drop(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response r) {
            drop(ws);
        }

        void drop(WebSocket ws) {
            synchronized (relay) {
                if (device != null) device.sockets.remove(ws);
            }
        }
    }

    void onFrame(Link link, WebSocket ws, JSONObject f) throws Exception {
        String t = f.optString("t");
        if (t.equals("hello")) {
            Device d = devices.get(f.optString("bid"));
            if (d == null || !uid.equals(f.optString("uid")) || !d.token.equals(f.optString("token")) || d.revoked) {
                ws.send(obj("t", "err").put("code", d != null && d.revoked ? "removed" : "auth").toString());
                ws.close(4000, "auth");
                return;
            }
            link.device = d;
            d.sockets.add(ws);
            ws.send(ready().toString());
            if (paused != null) return;
            JSONArray wrapped = new JSONArray();
            for (Map.Entry<Integer, byte[]> e : keys.entrySet()) {
                // Key 1 came in the pairing code; later keys are wrapped for this device's key.
                if (e.getKey() > 1) wrapped.put(wrap(d, e.getKey(), e.getValue()));
            }
            if (wrapped.length() > 0) ws.send(obj("t", "keys").put("items", wrapped).toString());
            long since = f.optLong("since");
            JSONArray items = new JSONArray();
            for (JSONObject row : log) if (row.getLong("seq") > since) items.put(row);
            ws.send(obj("t", "items").put("items", items).toString());
            return;
        }
        Device d = link.device;
        if (d == null || d.revoked) {
            ws.close(4000, "auth");
            return;
        }
        switch (t) {
            case "ping":
                ws.send(obj("t", "pong").toString());
                break;
            case "send": {
                JSONObject row = store(f.getJSONObject("rec"), d.bid);
                ack(ws, row);
                if (phoneOnline) phoneTake(row);
                break;
            }
            case "put": {
                JSONArray items = f.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject row = store(items.getJSONObject(i), d.bid);
                    ack(ws, row);
                    if (phoneOnline) phoneTake(row);
                }
                break;
            }
            case "cancel": {
                JSONObject row = find(f.optString("id"));
                if (row != null) {
                    // Only a send the phone has not taken yet can be cancelled.
                    if (row.getInt("state") == 0) {
                        row.put("state", 2);
                        fanOut(obj("t", "items").put("items", new JSONArray().put(row)), null);
                    }
                    ack(ws, row);
                }
                break;
            }
            case "pset":
            case "pkreq": {
                JSONObject rec = f.getJSONObject("rec");
                // A phone that is online but does not answer lets the viewer's timeout run.
                if (phoneOnline && !phoneAnswers) break;
                String err = phoneOnline ? phoneRequest(t, rec, d) : "offline";
                JSONObject reply = obj("t", "reply").put("id", rec.optString("id"));
                if (err != null && err.startsWith("tok:")) reply.put("tok", err.substring(4));
                else if (err != null) reply.put("err", err);
                ws.send(reply.toString());
                break;
            }
            case "revoke": {
                Device gone = devices.get(f.optString("bid"));
                if (gone != null) {
                    gone.revoked = true;
                    for (WebSocket s : new ArrayList<>(gone.sockets)) {
                        // A viewer that removed itself is only closed; another one is told why.
                        if (!gone.bid.equals(d.bid)) s.send(obj("t", "err").put("code", "removed").toString());
                        s.close(4000, "removed");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    JSONObject ready() throws Exception {
        JSONObject phone = new JSONObject().put("online", phoneOnline).put("at", phoneAt).put("have", phoneVersion)
                .put("latest", config.optString("phoneVersion", phoneVersion));
        return obj("t", "ready").put("phone", phone).put("paused", paused == null ? JSONObject.NULL : paused)
                .put("plan", plan == null ? JSONObject.NULL : plan);
    }

    /** Stores a sealed record with the next seq and sends it to every other live viewer. */
    JSONObject store(JSONObject rec, String by) throws Exception {
        JSONObject row = new JSONObject();
        for (String k : new String[]{"id", "k", "kv", "iv", "ct"}) row.put(k, rec.get(k));
        // The phone's own records count as taken at once.
        row.put("seq", ++seq).put("by", by).put("at", System.currentTimeMillis()).put("state", by.equals("p") ? 1 : 0);
        JSONObject old = find(row.getString("id"));
        if (old != null) log.remove(old);
        log.add(row);
        fanOut(obj("t", "items").put("items", new JSONArray().put(row)), by);
        return row;
    }

    JSONObject find(String id) {
        for (JSONObject row : log) if (row.optString("id").equals(id)) return row;
        return null;
    }

    void ack(WebSocket ws, JSONObject row) throws Exception {
        ws.send(obj("t", "ack").put("id", row.get("id")).put("seq", row.get("seq")).put("at", row.get("at"))
                .put("state", row.get("state")).toString());
    }

    /** Sends a frame to every live viewer socket, leaving out the author's own device. */
    void fanOut(JSONObject frame, String exceptBid) {
        for (Device d : devices.values()) {
            if (d.revoked || d.bid.equals(exceptBid)) continue;
            for (WebSocket s : d.sockets) s.send(frame.toString());
        }
    }

    void ackAll(JSONObject row) throws Exception {
        JSONObject frame = obj("t", "ack").put("id", row.get("id")).put("seq", row.get("seq")).put("at", row.get("at"))
                .put("state", row.get("state"));
        fanOut(frame, null);
    }

    // ---- the host phone ----

    /** Seals a phone record with the newest account key and stores it as written by "p". */
    public synchronized JSONObject hostRecord(String k, JSONObject inner) throws Exception {
        if (keys.isEmpty()) throw new IllegalStateException("no pairing code made yet");
        JSONObject rec = seal(keys.get(kv), uid, "w-" + b64(random(16)), k, kv, inner.toString());
        return store(rec, "p");
    }

    /** The phone takes a viewer record: its state becomes 1 and the phone acts on what it says. */
    void phoneTake(JSONObject row) throws Exception {
        if (row.getInt("state") != 0 || "p".equals(row.optString("by"))) return;
        row.put("state", 1);
        ackAll(row);
        JSONObject in = open(row);
        if (in == null) return;
        String k = row.getString("k");
        long now = System.currentTimeMillis();
        if (k.equals("send") || k.equals("msend")) {
            // The phone sends the text: a status, then its own copy with ref = the send's id.
            String addr = in.optString("addr");
            hostRecord("st", obj("ref", row.getString("id")).put("state", "sent"));
            JSONObject out = obj("addr", addr).put("body", in.optString("body")).put("ts", now).put("dir", "out")
                    .put("ref", row.getString("id"));
            if (in.has("pics")) out.put("pics", in.get("pics"));
            hostRecord(k.equals("send") ? "sms" : "mms", out);
            hostRecord("st", obj("ref", row.getString("id")).put("state", "delivered"));
        } else if (k.equals("dial")) {
            hostRecord("clog", obj("id", "c" + now).put("type", "outgoing").put("addr", in.optString("addr"))
                    .put("ts", now).put("dur", 0));
        } else if (k.equals("act") && call != null && call.optString("key").equals(in.optString("key"))) {
            // decline and end hang up; pickup turns the call away so the carrier moves it to the viewer.
            JSONObject next = new JSONObject(call.toString()).put("state", "idle").put("missed", !in.optString("act").equals("pickup"));
            next.remove("acts");
            setCall(next);
        } else if (k.equals("trq")) {
            // A transcript request is answered from the text the phone holds for that voice note;
            // "again" marks the answer to a request (ReceiptAnalyzer counts the request serviced).
            String text = noteTexts.get(in.optString("ref"));
            hostRecord("tr", obj("ref", in.optString("ref")).put("pid", in.optString("pid"))
                    .put("st", text == null ? "fail" : "ok").put("text", text == null ? "" : text).put("eng", "host")
                    .put("at", now).put("again", true));
        }
    }

    /** Answers a sealed pset or pkreq; returns null when done, an error code, or "tok:<ticket>". */
    String phoneRequest(String t, JSONObject rec, Device d) throws Exception {
        // pset is sealed for the account, pkreq for the sending viewer.
        String dest = t.equals("pset") ? uid : d.bid;
        byte[] key = keys.get(rec.optInt("kv"));
        if (key == null) return "sealed";
        JSONObject in;
        try {
            in = openWith(key, dest, rec);
        } catch (Exception e) {
            return "sealed";
        }
        if (Math.abs(System.currentTimeMillis() - in.optLong("ts")) > 600000L) return "stale";
        if (t.equals("pset")) {
            String set = in.optString("set");
            Object val = in.opt("val");
            boolean ok = set.equals("pm") ? val instanceof String && (val.equals("arrival") || val.equals("demand"))
                    : set.equals("dirUnhook") ? Boolean.TRUE.equals(val) : phoneSettings.has(set) && val instanceof Boolean;
            if (!ok) return "bad";
            phoneSettings.put(set, val);
            // Turning MorseHub Direct off for the account ("dirUnhook") leaves dirOn off.
            if (set.equals("dirUnhook")) phoneSettings.put("dirOn", false);
            hostStatus();
            return null;
        }
        return pickupOp(in.optString("op"), in, d);
    }

    String pickupOp(String op, JSONObject in, Device d) throws Exception {
        JSONObject p = pickup != null ? new JSONObject(pickup.toString()) : defaultPickup();
        JSONObject setup = p.optJSONObject("setup");
        // The phone checks a name as the viewer reads it back; a blank one is refused.
        String name = cleanName(in.optString("name"));
        switch (op) {
            case "setup": {
                String num = in.optString("num").replaceAll("\\D", "");
                if (num.length() == 11 && num.startsWith("1")) num = num.substring(1);
                if (!num.matches("^[2-9]\\d{2}[2-9]\\d{6}$")) return "num";
                if (name == null) return "bad";
                p.put("setup", obj("bid", d.bid).put("name", name).put("num", num).put("orig", "none")
                        .put("carrier", obj("st", "supported").put("id", "standin").put("name", "Stand-in Carrier")));
                // The phone then calls that number to check it, for a minute; whoever plays the
                // carrier rings the viewer (a test: the TelephonyManager's call state).
                p.put("verify", obj("st", "calling").put("tok", b64(random(12))).put("num", num)
                        .put("until", System.currentTimeMillis() + 60000L));
                break;
            }
            case "rename":
                if (setup == null) return "nosetup";
                if (name == null) return "bad";
                setup.put("name", name);
                break;
            case "forget":
                p.put("setup", JSONObject.NULL).put("want", false).put("fwd", "off").put("by", "none");
                p.remove("verify");
                break;
            case "hand":
                if (setup == null) return "nosetup";
                p.put("want", in.optBoolean("on")).put("by", "hand").put("fwd", in.optBoolean("on") ? "on" : "off");
                break;
            case "sched_on":
                if (setup == null) return "nosetup";
                p.getJSONObject("sched").put("on", in.optBoolean("on"));
                p.put("by", in.optBoolean("on") ? "sched" : "none");
                break;
            case "sched":
                // A schedule edited from an older revision is refused, so edits never cross.
                if (in.optLong("base") != p.optLong("rev")) return "changed";
                p.put("sched", obj("on", p.getJSONObject("sched").optBoolean("on")).put("plans", in.getJSONArray("plans"))
                        .put("days", in.getJSONArray("days")));
                break;
            case "beta": {
                if (setup == null) return "nosetup";
                String ticket = b64(random(12));
                tickets.add(ticket);
                return "tok:" + ticket;
            }
            case "seen": {
                // The check call rang on the viewer: with the running check's token, in time, the
                // number is verified; any other is a check that ran out.
                JSONObject v = p.optJSONObject("verify");
                if (v == null || !v.optString("tok").equals(in.optString("tok")) || v.optLong("until") < System.currentTimeMillis()) return "tok";
                p.remove("verify");
                break;
            }
            case "beta_seen":
                // The viewer's report of the test call: the carrier is tested, or failed.
                if (setup == null) return "nosetup";
                setup.getJSONObject("carrier").put("st", in.optBoolean("ok") ? "beta_ok" : "beta_failed");
                break;
            default:
                return "bad";
        }
        p.put("rev", p.optLong("rev") + 1).put("ts", System.currentTimeMillis());
        setPickup(p);
        return null;
    }

    /** A name as the viewer takes it back (PickupSchedule.cleanName(30)): no control characters, trimmed, 1 to 30 long; else null. */
    static String cleanName(String s) {
        String c = s.replaceAll("[\\x00-\\x1F\\x7F-\\x9F]", "").strip();
        return c.isEmpty() || c.length() > 30 ? null : c;
    }

    JSONObject defaultPickup() throws Exception {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) days.put(i < 5 ? "a" : JSONObject.NULL);
        JSONObject plan = obj("id", "a").put("name", "Weekdays").put("win", new JSONArray().put(new JSONArray().put(480).put(1020)));
        return obj("v", 1).put("rev", 0).put("tz", TimeZone.getDefault().getID())
                .put("sched", obj("on", false).put("plans", new JSONArray().put(plan)).put("days", days))
                .put("fwd", "off").put("by", "none").put("want", false);
    }

    public synchronized void setPickup(JSONObject p) throws Exception {
        pickup = p;
        hostRecord("pku", p);
    }

    public synchronized void hostStatus() throws Exception {
        JSONObject set = new JSONObject(phoneSettings.toString());
        // The phone's health notes (given to "status" with the settings) go at the top of "hs".
        Object health = set.remove("health");
        hostRecord("hs", obj("ver", phoneVersion).put("mms", true).put("pset", true).put("pk", true)
                .put("set", set).put("health", health));
    }

    /** A new or changed call; when a ringing call ends unanswered it is also a missed call. */
    public synchronized void setCall(JSONObject c) throws Exception {
        JSONObject prev = call;
        long now = System.currentTimeMillis();
        boolean same = prev != null && !"idle".equals(prev.optString("state")) && (!c.has("key") || prev.optString("key").equals(c.optString("key")));
        if (same) {
            // A change of the current call keeps what the caller did not say again.
            for (String k : new String[]{"key", "addr", "name", "pk"}) if (!c.has(k) && prev.has(k)) c.put(k, prev.get(k));
        }
        if (!c.has("key")) c.put("key", "k" + now);
        if (!c.has("acts")) {
            String st = c.optString("state");
            JSONArray acts = new JSONArray();
            if (st.equals("ringing") && c.has("pk")) acts.put("pickup");
            if (st.equals("ringing")) acts.put("decline");
            if (st.equals("active")) acts.put("end");
            c.put("acts", acts);
        }
        c.put("ts", now);
        boolean wasRinging = prev != null && prev.optString("key").equals(c.getString("key"))
                && "ringing".equals(prev.optString("state"));
        // A ringing call that ends without an answer is missed, unless the caller says otherwise.
        boolean missed = wasRinging && "idle".equals(c.optString("state")) && c.optBoolean("missed", true);
        c.put("missed", missed);
        call = c;
        hostRecord("cs", c);
        if (missed) {
            hostRecord("call", obj("addr", c.optString("addr")).put("ts", now));
            hostRecord("clog", obj("id", c.getString("key")).put("type", "missed").put("addr", c.optString("addr"))
                    .put("name", c.optString("name", null)).put("ts", now).put("dur", 0));
        }
    }

    public synchronized void setPhoneOnline(boolean online) throws Exception {
        phoneOnline = online;
        phoneAt = System.currentTimeMillis();
        fanOut(obj("t", "phone").put("online", online).put("at", phoneAt), null);
        // Sends that waited for the phone are taken once it is back.
        if (online) for (JSONObject row : new ArrayList<>(log)) phoneTake(row);
    }

    /** Makes a pairing code; the first one fixes the account key (version 1). */
    public synchronized String newCode() throws Exception {
        if (keys.isEmpty()) {
            kv = 1;
            keys.put(1, random(16));
            hostStatus();
        }
        String bid = b32(random(9)).substring(0, 13);
        // Every code of the account carries key 1, the key the phone seals with from the start.
        String code = "M1" + bid + b32(keys.get(1)) + B32.charAt(1);
        offers.put(bid, code);
        return code;
    }

    /** A new account key; every paired viewer gets it wrapped for its own device key. */
    public synchronized int rotateKey() throws Exception {
        kv++;
        keys.put(kv, random(16));
        for (Device d : devices.values()) {
            if (d.revoked) continue;
            JSONObject frame = obj("t", "keys").put("items", new JSONArray().put(wrap(d, kv, keys.get(kv))));
            for (WebSocket s : d.sockets) s.send(frame.toString());
        }
        return kv;
    }

    /** A voice note: the audio goes to the blob store sealed with its own key, the note is an mms. */
    public synchronized JSONObject voiceNote(String addr, byte[] audio, String mime, String text) throws Exception {
        byte[] k = random(16);
        byte[] iv = random(12);
        String id = "x-" + b64(random(16));
        blobs.put(id, gcm(Cipher.ENCRYPT_MODE, k, iv, new byte[0], audio));
        long now = System.currentTimeMillis();
        JSONObject part = obj("pid", "p1").put("id", id).put("key", b64(k)).put("iv", b64(iv)).put("mime", mime)
                .put("size", audio.length);
        JSONObject inner = obj("addr", addr).put("body", "").put("ts", now).put("dir", "in")
                .put("pics", new JSONArray().put(part));
        JSONObject row = hostRecord("mms", inner);
        // The phone keeps its own transcript to answer a "trq" later.
        if (text != null) noteTexts.put(row.getString("id"), text);
        return row;
    }

    // ---- admin API: a person or a test feeds host data ----

    MockResponse admin(String method, String what, JSONObject j) throws Exception {
        long now = System.currentTimeMillis();
        switch (what) {
            case "code":
                return json(200, obj("code", newCode()).put("uid", uid));
            case "config":
                // The stand-in's test line stays offered unless the new settings name another (or null).
                if (!j.has("testCall")) j.put("testCall", config.opt("testCall"));
                config = j;
                return json(200, config);
            case "apk":
                // A new viewer release: served for download and offered in the config with its hash.
                apk = release(j.getString("version"));
                config.put("viewerVersion", j.getString("version")).put("viewerUrl", "/download/viewer.apk")
                        .put("viewerSha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)));
                return json(200, config);
            case "text":
                return json(200, hostRecord("sms", obj("addr", j.getString("addr")).put("body", j.optString("body"))
                        .put("ts", j.optLong("ts", now)).put("dir", j.optString("dir", "in"))));
            case "contacts": {
                // Contacts go out as parts of at most 100, all under one new generation.
                JSONArray items = j.getJSONArray("items");
                int parts = Math.max(1, (items.length() + 99) / 100);
                contactGen++;
                for (int p = 0; p < parts; p++) {
                    JSONArray part = new JSONArray();
                    for (int i = p * 100; i < Math.min(items.length(), p * 100 + 100); i++) part.put(items.get(i));
                    hostRecord("cts", obj("gen", contactGen).put("part", p + 1).put("parts", parts).put("items", part));
                }
                return json(200, obj("gen", contactGen));
            }
            case "call":
                setCall(j);
                return json(200, call);
            case "calllog":
                return json(200, hostRecord("clog", obj("id", j.optString("id", "c" + now)).put("type", j.optString("type", "incoming"))
                        .put("addr", j.opt("addr")).put("name", j.opt("name")).put("ts", j.optLong("ts", now))
                        .put("dur", j.optLong("dur"))));
            case "pickup": {
                JSONObject p = pickup != null ? new JSONObject(pickup.toString()) : defaultPickup();
                // "carrier": the carrier state of the current setup (supported, beta, beta_ok, beta_failed).
                if (j.opt("carrier") instanceof String) p.getJSONObject("setup").getJSONObject("carrier").put("st", j.remove("carrier"));
                for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                    String k = it.next();
                    p.put(k, j.get(k));
                }
                p.put("rev", p.optLong("rev") + 1);
                setPickup(p);
                return json(200, p);
            }
            case "voice":
                return json(200, voiceNote(j.getString("addr"), Base64.getDecoder().decode(j.getString("audio")),
                        j.optString("mime", "audio/wav"), j.optString("text", null)));
            case "vtx":
                // The phone's vote on who turns voice notes into text: "host" (the phone) or "none".
                return json(200, hostRecord("vtx", obj("tx", j.optString("tx", "host"))));
            case "model":
                // The file the relay serves at /api/voice/model: size bytes of zeros, so any offer of
                // the real model's hash fails its check.
                model = j.has("size") ? new byte[j.getInt("size")] : null;
                return json(200, obj("size", model == null ? 0 : model.length));
            case "phone":
                if (j.has("version")) phoneVersion = j.getString("version");
                if (j.has("answers")) phoneAnswers = j.getBoolean("answers");
                setPhoneOnline(j.optBoolean("online", phoneOnline));
                return json(200, obj("online", phoneOnline));
            case "status":
                for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                    String k = it.next();
                    phoneSettings.put(k, j.get(k));
                }
                hostStatus();
                return json(200, phoneSettings);
            case "key":
                return json(200, obj("kv", rotateKey()));
            case "account":
                paused = j.isNull("paused") ? null : j.optString("paused", null);
                plan = j.optJSONObject("plan");
                // Viewers online now take the new state at once; the next hello carries it too.
                for (Device d : devices.values()) for (WebSocket ws : new ArrayList<>(d.sockets)) ws.send(ready().toString());
                return json(200, ready());
            case "remove":
            case "delete": {
                // The phone removes one viewer (bid) or all of them, or the account is deleted.
                String code = what.equals("remove") ? "removed" : "deleted";
                for (Device d : devices.values()) {
                    if (j.has("bid") && !d.bid.equals(j.getString("bid"))) continue;
                    d.revoked = true;
                    for (WebSocket ws : new ArrayList<>(d.sockets)) {
                        ws.send(obj("t", "err").put("code", code).toString());
                        ws.close(4000, code);
                    }
                }
                return json(200, obj("code", code));
            }
            case "records": {
                // Every stored record, opened, so a test can check what the viewer sent.
                JSONArray out = new JSONArray();
                for (JSONObject row : log) {
                    JSONObject r = new JSONObject(row.toString());
                    JSONObject inner = open(row);
                    r.remove("ct");
                    r.put("inner", inner == null ? JSONObject.NULL : inner);
                    out.put(r);
                }
                return json(200, obj("items", out));
            }
            default:
                return json(404, obj("error", "no such admin call"));
        }
    }

    // ---- a viewer release ----

    /**
     * A viewer APK as a release comes: a zip with an APK Signing Block holding one v2 signer whose
     * certificate is a self-signed one made here, not the one the update signer pin names, so the
     * viewer refuses the download. The digests and signature fields
     * are left empty: the viewer reads only the certificate.
     */
    static byte[] release(String version) throws Exception {
        ByteArrayOutputStream zb = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zb)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("versionName=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        byte[] zip = zb.toByteArray();
        // No archive comment: the end record is the last 22 bytes; its offset 16 holds the central
        // directory's start, where the signing block goes.
        int cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.length - 6);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        byte[] signedData = cat(lp(new byte[0]), lp(lp(selfSigned(kp, "Relay Stand-in"))), lp(new byte[0]));
        byte[] value = lp(lp(cat(lp(signedData), lp(new byte[0]), lp(kp.getPublic().getEncoded()))));
        byte[] pair = cat(le(4 + value.length, 8), le(0x7109871a, 4), value);
        byte[] block = cat(le(pair.length + 24, 8), pair, le(pair.length + 24, 8), "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, cd).put(block).put(zip, cd, zip.length - cd);
        out.putInt(out.capacity() - 6, cd + block.length);
        return out.array();
    }

    /** A minimal self-signed X.509 v3 certificate (DER, ECDSA with SHA-256) named CN=cn. */
    static byte[] selfSigned(KeyPair kp, String cn) throws Exception {
        byte[] alg = der(0x30, der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2}));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
        byte[] serial = random(8);
        serial[0] = (byte) ((serial[0] & 0x3f) | 0x01);
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[]{2})), der(0x02, serial), alg, name,
                der(0x30, der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)), der(0x17, "450101000000Z".getBytes(StandardCharsets.US_ASCII))),
                name, kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        return der(0x30, tbs, alg, der(0x03, new byte[1], s.sign()));
    }

    static byte[] der(int tag, byte[]... parts) {
        byte[] body = cat(parts);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        if (body.length >= 256) o.write(0x82);
        else if (body.length >= 128) o.write(0x81);
        if (body.length >= 256) o.write(body.length >> 8);
        o.write(body.length & 0xff);
        o.write(body, 0, body.length);
        return o.toByteArray();
    }

    /** A u32 length (little-endian) then b, as the signing block frames its entries. */
    static byte[] lp(byte[] b) {
        return cat(le(b.length, 4), b);
    }

    static byte[] le(long v, int bytes) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v);
        return Arrays.copyOf(b.array(), bytes);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- crypto, by the rules of app.core.PairingCrypto ----

    JSONObject open(JSONObject row) {
        byte[] key = keys.get(row.optInt("kv"));
        if (key == null) return null;
        try {
            return openWith(key, uid, row);
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject seal(byte[] key, String dest, String id, String k, int kv, String json) throws Exception {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        // Spaces pad the plaintext to whole 64-byte blocks, at least one.
        byte[] padded = new byte[(Math.max(1, raw.length) + 63) / 64 * 64];
        Arrays.fill(padded, (byte) ' ');
        System.arraycopy(raw, 0, padded, 0, raw.length);
        byte[] iv = random(12);
        byte[] ct = gcm(Cipher.ENCRYPT_MODE, key, iv, aad(dest, k, id, kv), padded);
        return new JSONObject().put("id", id).put("k", k).put("kv", kv).put("iv", b64(iv)).put("ct", b64(ct));
    }

    static JSONObject openWith(byte[] key, String dest, JSONObject env) throws Exception {
        byte[] pt = gcm(Cipher.DECRYPT_MODE, key, unb64(env.getString("iv")),
                aad(dest, env.getString("k"), env.getString("id"), env.getInt("kv")), unb64(env.getString("ct")));
        return new JSONObject(utf8(pt).trim());
    }

    static byte[] aad(String dest, String k, String id, int kv) {
        return ("mh1|" + dest + "|" + k + "|" + id + "|" + kv).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (aad.length > 0) c.updateAAD(aad);
        return c.doFinal(data);
    }

    /** Wraps a record key for one device: ECDH with its key, HKDF-SHA256 ("mh1-wrap"), AES-GCM. */
    JSONObject wrap(Device d, int version, byte[] key) throws Exception {
        byte[] pub = unb64(d.devpub);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair eph = g.generateKeyPair();
        ECPublicKey ephPub = (ECPublicKey) eph.getPublic();
        PublicKey devKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 33)), new BigInteger(1, Arrays.copyOfRange(pub, 33, 65))),
                ephPub.getParams()));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(devKey, true);
        byte[] z = ka.generateSecret();
        byte[] info = ("mh1|" + uid + "|" + d.bid + "|" + version).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("mh1-wrap".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] prk = mac.doFinal(z);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        byte[] okm = mac.doFinal(new byte[]{1});
        byte[] iv = random(12);
        byte[] ct = gcm(Cipher.ENCRYPT_MODE, Arrays.copyOf(okm, 16), iv, info, key);
        byte[] epk = new byte[65];
        epk[0] = 4;
        System.arraycopy(fixed32(ephPub.getW().getAffineX()), 0, epk, 1, 32);
        System.arraycopy(fixed32(ephPub.getW().getAffineY()), 0, epk, 33, 32);
        return new JSONObject().put("bid", d.bid).put("kv", version).put("epk", b64(epk)).put("iv", b64(iv)).put("ct", b64(ct));
    }

    static byte[] fixed32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    /** Crockford base32, big-endian bits, the last group padded with zero bits. */
    static String b32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int bits = 0;
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(B32.charAt((value >>> bits) & 31));
            }
        }
        if (bits > 0) sb.append(B32.charAt((value << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] unb64(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    static JSONObject obj(String k, Object v) {
        try {
            return new JSONObject().put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
