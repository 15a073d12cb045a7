package app.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import cc.raltador.morsehub.viewer.Model;
import cc.raltador.morsehub.viewer.ViewerApp;
import cc.raltador.morsehub.viewer.ViewerService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import model.VerifyInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync session: the link to the relay and, through it, to the paired MorseHub phone. It keeps
 * the sealed records (SecureRecordStore), opens them with the record keys, builds the AppState the
 * screens render and sends the viewer's records and requests. The wire format is the README's
 * "Relay protocol". Every member runs on ViewerHub.workerHandler, one thread, so the maps need no
 * locks; only blobCache, which BackgroundTask reads, is guarded by its own monitor.
 */
public final class SyncSession {
    /** Record kinds whose inner JSON carries attachment refs. */
    public static final Set ATTACHMENT_KINDS = new HashSet(Arrays.asList("mms", "msend", "pic"));
    /** Decrypted blobs kept in memory, at most this many bytes. */
    public static final long BLOB_CACHE = 32L << 20;

    public final Context context;
    public final SecureRecordStore store;
    public final ViewFactory scheduler = ViewFactory.INSTANCE;
    public final OkHttpClient httpClient;

    // The socket. connectGen grows with every attempt, so results of an older one are dropped.
    public WebSocket socket;
    public String connectionState = "off";
    public int connectGen;
    public boolean socketOpen;
    public boolean socketReady;
    /** True once the relay answered the hello and the backlog arrived: the session is live. */
    public boolean live;
    public long lastMessageAt;
    public WatchdogReset watchdogTask;
    /** A screen of the app is showing, so a dropped socket is brought back at once. */
    public boolean active;
    public int retryCount;
    public int messageCount;
    public long keepaliveDeadline;
    public CeilingRefresher ceilingTask;
    public Link reconnectTask;
    public TaskRunner networkTimer;
    public boolean networkLost;
    public boolean paused;
    public String pausedCode;
    public String unpairReason;
    public JSONObject plan;

    // The phone, as the relay and its "hs" record describe it.
    public boolean phoneOnline;
    public long phoneSeenAt;
    public String phoneNotice;
    public JSONObject hostStatus;
    public long hostStatusSeq;
    public boolean mmsEnabled;
    public boolean callsEnabled;
    public String switchText;

    // Records: the stored envelopes by id, their opened inner JSON, and the record keys.
    public final LinkedHashMap records = new LinkedHashMap();
    public final HashMap payloads = new HashMap();
    /** Record keys by version, newest first, so "the first key" is the one to seal with. */
    public LinkedHashMap<Integer, byte[]> recordKeys = new LinkedHashMap<>();
    public final HashMap statusById = new HashMap();
    public final HashSet resending = new HashSet();
    public final HashMap dialTimeouts = new HashMap();
    /** Send ids the relay refused, with its reason ("cap", "rate" …). */
    public final HashMap<String, String> sendErrors = new HashMap<>();
    /** Ids of trq/pfetch/tr records sent from here, not yet seen back from the relay. */
    public final HashSet optimistic = new HashSet();
    /** Thread keys that have a text notification showing. */
    public final HashSet notifiedThreads = new HashSet();
    public final HashSet<String> deletedIds = new HashSet<>();
    public final HashMap<String, Long> deletedThreads = new HashMap<>();
    /** Text typed in a thread and not sent, by thread key (Home's "Draft: …"). */
    public final HashMap<String, String> drafts = new HashMap<>();
    public List threads = Collections.emptyList();
    public Map contacts = Collections.emptyMap();

    // Blob fetch: the queue, the cache and the state of each id, and who waits for it.
    public final ArrayDeque blobQueue = new ArrayDeque();
    public final LinkedHashMap blobCache = new LinkedHashMap();
    public long cachedBytes;
    public final HashMap blobStates = new HashMap();
    public final HashMap blobWaiters = new HashMap();
    /** Blob id to the time its last fetch failed. */
    public final HashMap blobFailedAt = new HashMap();
    public int fetching;
    public boolean uploading;

    // Phone settings change (pset): one in flight, its notice, and a done change not yet shown by "hs".
    public SettingChange activeRequest;
    public String activeTarget;
    public ActionTask noticeTask;
    public String notice;
    public SettingChange settled;

    // Pick Up Calls (pkreq).
    public PendingRequest pendingRequest;
    public String pendingOp;
    public MultiTask requestTimeout;
    public boolean changing;
    public String problem;
    public int scheduleRevision;
    public boolean conflict;
    public JSONObject lastSetup;
    /** The phone's newest Pick Up Calls state (its setup names the phone that picks up). */
    public Snapshot pickupState;
    public TestCallState testCall;
    /** Whether the newest state has this phone set up (and checked) to pick up calls. */
    public boolean pickingUp;
    /** The token of the number check this phone last reported ringing ("seen"). */
    public String seenTok;
    // The forward notice: its text while shown, whether the newest state has calls forwarded here
    // by the schedule, and whether a pickup state arrived live since the last publish.
    public String forwardText;
    public boolean forwardHere;
    public boolean pkuLive;
    public String testCallUrl;
    public String testCallFrom;

    // Calls.
    public JSONObject call;
    public PendingCallAction sentAction;
    public String pendingAction;
    public RingWatch ringWatch;
    public MultiTask ringTimeout;

    // Config, update and voice.
    public Offer updateOffer;
    public Banner banner;
    public long configAt;
    public JSONObject pendingUpdateStatus;
    public String voiceState;
    public String voiceDetail;
    public final Link refreshTask = new Link(3, this, 0, null, null);
    public boolean refreshPosted;
    public boolean loaded;

    public SyncSession(Context context, SecureRecordStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.httpClient = new OkHttpClient();
    }

    // ---- state ----

    public boolean canSync() {
        return store.isPaired();
    }

    /** Some stored record is sealed with a key this viewer has not received yet. */
    public boolean waitingForKey() {
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if (!recordKeys.containsKey(r.keyVersion)) return true;
        }
        return false;
    }

    public boolean hostSupportsPickup() {
        return hostStatus != null && hostStatus.optBoolean("pk");
    }

    public boolean hostSupportsSettings() {
        return hostStatus != null && hostStatus.optBoolean("pset");
    }

    /** Loads keys and records, shows them, and connects. Task 20 runs it when the service starts. */
    public void start() {
        if (!canSync()) {
            publishState();
            return;
        }
        ensureLoaded();
        refresh();
        alarm(ViewerService.ACTION_KEEPALIVE, getKeepAliveInterval());
        pickupBeat();
    }

    /** Reads keys and records from the store once per session, whichever task comes first. */
    public void ensureLoaded() {
        if (loaded || !canSync()) return;
        loaded = true;
        loadKeys();
        for (Object o : store.loadRecords()) {
            SyncRecord r = (SyncRecord) o;
            records.put(r.id, r);
        }
        openAll();
    }

    public void loadKeys() {
        try {
            // Newest version first: PhoneSettings and PickupSchedule seal with the first key.
            TreeMap<Integer, byte[]> sorted = new TreeMap<>(Collections.reverseOrder());
            sorted.putAll(store.loadKeys());
            recordKeys = new LinkedHashMap<>(sorted);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("keys", e);
        }
    }

    /** Opens every record whose key is known and not yet opened, then applies deletes. */
    public void openAll() {
        String uid = store.getUid();
        ArrayList opened = new ArrayList();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if (payloads.containsKey(r.id)) continue;
            byte[] key = recordKeys.get(r.keyVersion);
            if (key == null) continue;
            try {
                payloads.put(r.id, PairingCrypto.INSTANCE.decryptPayload(key, uid, r.toJson()));
                opened.add(r);
            } catch (Exception e) {
                // A record that does not open under its key is left out, not fatal.
                ErrorLogger.INSTANCE.log("open " + r.key, e);
            }
        }
        for (Object o : opened) {
            SyncRecord r = (SyncRecord) o;
            absorb(r, (JSONObject) payloads.get(r.id), false);
        }
    }

    /** Takes the side effects of one opened record: deletes, host status, call state, alerts. */
    void absorb(SyncRecord r, JSONObject in, boolean alert) {
        String k = r.key;
        if (k.equals("del")) {
            JSONArray ids = in.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) deletedIds.add(ids.optString(i));
            String thread = in.optString("thread", "");
            if (!thread.isEmpty()) deletedThreads.put(thread, Math.max(in.optLong("at"), deletedThreads.containsKey(thread) ? deletedThreads.get(thread) : 0L));
        } else if (k.equals("hs") && "p".equals(r.sentBy)) {
            if (hostStatus == null || newer(r, hostStatus)) {
                String phone = in.optString("phone", "");
                String known = store.prefs.getString("phone_id", "");
                // A new phone for the same account: texts and pairing stay, the user is told once.
                if (!phone.isEmpty() && !phone.equals(known)) {
                    if (!known.isEmpty()) switchText = "MorseHub moved to another phone";
                    store.prefs.edit().putString("phone_id", phone).apply();
                }
                hostStatus = in;
                hostStatusSeq = r.seq == null ? 0L : r.seq;
                JSONObject set = in.optJSONObject("set");
                mmsEnabled = in.optBoolean("mms");
                callsEnabled = set != null && set.optBoolean("callsOn");
            }
        } else if (k.equals("cs") && "p".equals(r.sentBy)) {
            onCallState(in, alert);
        } else if (alert && "p".equals(r.sentBy) && (k.equals("sms") || k.equals("mms"))) {
            if ("in".equals(in.optString("dir")) && !"import".equals(in.optString("src"))) textAlert(in);
        } else if (alert && "p".equals(r.sentBy) && k.equals("pku")) {
            pkuLive = true;
        }
    }

    boolean newer(SyncRecord r, JSONObject current) {
        return r.seq != null && r.seq >= hostStatusSeq;
    }

    /** The opened records, without deleted ones, as Model and PickupSchedule read them. */
    public ArrayList decrypted() {
        ArrayList out = new ArrayList();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            JSONObject in = visible(r);
            if (in != null) out.add(new DecRecord(r.id, r.key, r.keyVersion, r.seq, r.sentBy, r.sentAt, r.state, in));
        }
        return out;
    }

    /** The opened inner JSON of a record, or null when it is not opened or was deleted. */
    JSONObject visible(SyncRecord r) {
        JSONObject in = (JSONObject) payloads.get(r.id);
        // A deleted send takes the phone's own copy of it (ref = the send's id) with it.
        if (in == null || deletedIds.contains(r.id) || deletedIds.contains(in.optString("ref"))) return null;
        if (!deletedThreads.isEmpty() && in.has("addr")) {
            // A thread delete covers what the thread held up to the delete, not later texts.
            Long cut = deletedThreads.get(MessageFormatter.threadId(r.key, in));
            if (cut != null && in.optLong("ts", r.sentAt == null ? 0L : r.sentAt) <= cut) return null;
        }
        return in;
    }

    /** The newest pickup setup the phone published, or null. */
    JSONObject setupJson() {
        JSONObject best = null;
        long bestSeq = -1L;
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            JSONObject in = (JSONObject) payloads.get(r.id);
            if (in == null || !"pku".equals(r.key) || !"p".equals(r.sentBy)) continue;
            long seq = r.seq == null ? 0L : r.seq;
            if (seq >= bestSeq) {
                bestSeq = seq;
                best = in.optJSONObject("setup");
            }
        }
        return best;
    }

    /** Runs refresh once on the worker, however many changes asked for it meanwhile. */
    public void scheduleRefresh() {
        if (refreshPosted) return;
        refreshPosted = true;
        ViewerHub.workerHandler.post(refreshTask);
    }

    /** Publishes the state, and connects when a socket should be up but is not. */
    public void refresh() {
        refreshPosted = false;
        ensureLoaded();
        active = ViewerApp.inForeground;
        if (canSync() && !paused && !networkLost && socket == null && reconnectTask == null) connect();
        publishState();
    }

    /**
     * Builds a new AppState from the session, hands it to ViewerHub, runs the screens' listeners
     * on the main thread (StateTask 4) and updates the service notification.
     */
    public void publishState() {
        long now = System.currentTimeMillis();
        boolean paired = canSync();
        ArrayList decs = paired ? decrypted() : new ArrayList();
        ArrayList contactParts = new ArrayList();
        ArrayList clogs = new ArrayList();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            JSONObject in = paired && "p".equals(r.sentBy) ? visible(r) : null;
            if (in == null) continue;
            if (r.key.equals("cts")) contactParts.add(new DecRecord(r.id, r.key, r.keyVersion, r.seq, r.sentBy, r.sentAt, r.state, in));
            if (r.key.equals("clog")) clogs.add(r);
        }
        contacts = Model.INSTANCE.pickContacts(contactParts);
        Map read = Model.INSTANCE.readMarks(decs, store.loadReadMarks());
        HashMap sendPhases = new HashMap();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if (!r.key.equals("send") && !r.key.equals("msend")) continue;
            String refused = sendErrors.get(r.id);
            if (refused != null) {
                sendPhases.put(r.id, refused);
            } else if (r.state == 0) {
                // Unanswered for 30 s after it went out counts as the ack timing out.
                boolean late = r.sentAt != null && now - r.sentAt > 30000L;
                sendPhases.put(r.id, Model.INSTANCE.sendPhase("open".equals(connectionState), phoneOnline, late));
            }
        }
        threads = Model.INSTANCE.buildThreads(decs, contacts, read, sendPhases, now);
        pickupState = paired ? PickupSchedule.INSTANCE.parseState(decs) : null;
        // A setup for this phone that has just been checked starts the heartbeat without a restart.
        boolean setUp = PickupSchedule.INSTANCE.isSetupFor(pickupState, store.getBid());
        if (setUp && !pickingUp) pickupBeat();
        pickingUp = setUp;
        forwardNotice();
        ScheduleSnapshot pk = paired ? PickupSchedule.INSTANCE.buildStatus(pickupState, store.getBid(), now,
                "open".equals(connectionState), phoneOnline, !recordKeys.isEmpty() && !waitingForKey(), changing, problem,
                scheduleRevision, conflict, forwardText) : null;
        AppState state = buildState(paired, decs, clogs, pk, now);
        ViewerHub.store = state;
        ViewerHub.mainHandler.post(new StateTask(4));
        serviceText(paired);
    }

    /**
     * The forward notice: when the phone's newest state turns calls to this phone on by the
     * schedule (no hand here did it), the Pick Up Calls screen says so and one "pkfwd" alert goes
     * out. It goes with OK, or when calls no longer come here. States from the backlog or the
     * store are history and say nothing.
     */
    void forwardNotice() {
        Snapshot s = pickupState;
        boolean here = s != null && s.setup != null && store.getBid().equals(s.setup.bid) && "on".equals(s.forward)
                && "sched".equals(s.by);
        if (!here && forwardText != null) dropForward();
        if (here && !forwardHere && pkuLive) {
            forwardText = "Pick Up Calls turned on by the schedule · Personal calls ring here";
            CallNotifier.showNotification(context, new Alert("pkfwd", "pkfwd", "Pick Up Calls", forwardText, false, false,
                    false, false, null, null));
        }
        forwardHere = here;
        pkuLive = false;
    }

    /** OK on the forward notice, or the forward ended: the notice and its notification go. */
    public void dropForward() {
        forwardText = null;
        context.getSystemService(NotificationManager.class).cancel(CallNotifier.notificationId("pkfwd"));
        scheduleRefresh();
    }

    /** The call log from the phone's "clog" records, newest first. */
    public List callLog(ArrayList clogs) {
        ArrayList out = new ArrayList();
        for (Object o : clogs) {
            SyncRecord r = (SyncRecord) o;
            JSONObject c = (JSONObject) payloads.get(r.id);
            String addr = c.isNull("addr") ? null : c.optString("addr", null);
            out.add(new CallLogEntry(addr == null ? "" : Model.INSTANCE.normAddr(addr), c.optString("id", r.id),
                    c.optString("type", "incoming"), addr, c.optString("pres", null), c.optString("name", null),
                    c.optLong("ts"), c.optLong("dur"), r.sentAt == null ? 0L : r.sentAt, c.optString("src", null)));
        }
        Collections.sort(out, new KeyComparator(2));
        return out;
    }

    /** The AppState the screens render, by AppState's field names (see its readers). */
    AppState buildState(boolean paired, ArrayList decs, ArrayList clogs, ScheduleSnapshot pk, long now) {
        if (!paired) {
            return new AppState(false, Collections.emptyList(), "off", false, false, 0L, 0, false, 0, null, null, null, null,
                    null, false, false, null, null, false, Collections.emptyMap(), false, null, Collections.emptyMap(), false,
                    Collections.emptyMap(), null, null, null, null, null, null, false, false, null, null,
                    store.keystoreInvalid, Collections.emptyList(), Collections.emptyMap(), TranscriptionState.DEFAULT,
                    unpairReason, null, false, Collections.emptyList());
        }
        // A record under a key newer than any held waits for the phone's key; one under an older
        // missing key stays locked.
        int newestKey = recordKeys.isEmpty() ? 0 : recordKeys.keySet().iterator().next();
        boolean waitingKey = recordKeys.isEmpty();
        int locked = 0;
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if (recordKeys.containsKey(r.keyVersion)) continue;
            if (r.keyVersion > newestKey) waitingKey = true;
            else locked++;
        }
        int unread = 0;
        ArrayList items = new ArrayList();
        for (Object o : threads) {
            Conversation c = (Conversation) o;
            unread += c.unread;
            items.addAll(c.items);
        }
        HostCall callInfo = null;
        RingRow ring = null;
        JSONObject c = call;
        // A call the phone reported more than an hour ago without an end is not shown.
        if (c != null && !"idle".equals(c.optString("state")) && now - c.optLong("ts") < 3600000L) {
            String addr = c.optString("addr", null);
            String name = c.optString("name", null);
            if (name == null && addr != null) name = (String) contacts.get(Model.INSTANCE.normAddr(addr));
            String who = name != null ? name : addr != null && !addr.isEmpty() ? Model.INSTANCE.formatAddr(addr) : "an unknown number";
            boolean ringing = "ringing".equals(c.optString("state"));
            ArrayList acts = new ArrayList();
            JSONArray a = c.optJSONArray("acts");
            for (int i = 0; a != null && i < a.length(); i++) acts.add(new CallAction(a.optString(i)));
            JSONObject ringInfo = c.optJSONObject("pk");
            callInfo = new HostCall(c.optString("state"), (ringing ? "Call from " : "On call with ") + who,
                    ringInfo == null ? null : ringInfo.optString("line", null), acts);
            if (ringInfo != null && ringing) {
                ring = new RingRow(ringInfo.optString("case", "ring"), ringInfo.optString("title", "Personal Call"), ringInfo.optString("line", null),
                        ringInfo.optBoolean("answer"), ringInfo.optBoolean("voicemail"), ringInfo.optBoolean("ring"), ringInfo.optBoolean("full"),
                        ringInfo.optString("name", ""));
            }
        }
        Account account = plan == null ? null
                : new Account(plan.optString("kind", null), plan.has("endsAt") && !plan.isNull("endsAt") ? plan.optLong("endsAt") : null);
        ArrayList voice = new ArrayList();
        for (Object o : decs) {
            DecRecord d = (DecRecord) o;
            if ("tr".equals(d.kind) || "trq".equals(d.kind) || "vtx".equals(d.kind)) voice.add(d);
        }
        boolean open = "open".equals(connectionState);
        return new AppState(false, threads, connectionState, live, phoneOnline, phoneSeenAt, unread, waitingKey, locked,
                statusLine(true), banner, phoneNotice, paused ? (pausedCode == null ? "" : pausedCode) : null, null,
                phoneOnline, callsEnabled, sentAction != null && sentAction.active ? pendingAction : null, callInfo, open,
                new HashMap(drafts), open && !live, null, new HashMap(blobStates), fetching > 0, contacts, updateOffer, pk,
                ring, health(now), null, ringWatch != null ? "Moving the call to this phone" : null, false, networkLost, fixNeeded(),
                switchText, store.keystoreInvalid, callLog(clogs), Collections.emptyMap(),
                ReceiptAnalyzer.analyze(voice, store.getBid(), now, optimistic), unpairReason, account, store.storageFull,
                items);
    }

    /** The phone's first health note that is not hidden for the day, as MainActivity shows it. */
    HeaderState health(long now) {
        JSONArray notes = hostStatus == null ? null : hostStatus.optJSONArray("health");
        for (int i = 0; notes != null && i < notes.length(); i++) {
            JSONObject h = notes.optJSONObject(i);
            if (h == null || h.optString("key", "").isEmpty() || store.getLong("hh_" + h.optString("key"), 0L) > now) continue;
            QrMatrix note = new QrMatrix(h.optString("key"), h.optString("title", "MorseHub phone needs a fix"),
                    h.optString("text", null), h.optBoolean("hide", true));
            return new HeaderState(true, h.optString("title", "MorseHub phone needs a fix"), "", null, null, null, 0, null, note);
        }
        return null;
    }

    /**
     * "phone" when this phone picks up calls but lacks the phone permissions, "battery" when
     * battery saver may keep it from answering; null otherwise.
     */
    String fixNeeded() {
        if (!PickupSchedule.INSTANCE.isSetupFor(pickupState, store.getBid())) return null;
        if (!PhoneCallUtil.hasAllPermissions(context)) return "phone";
        try {
            if (context.getSystemService(PowerManager.class).isPowerSaveMode()) return "battery";
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The text of the "MorseHub Client" service notification. */
    public String statusLine(boolean paired) {
        if (!paired) return "Not paired";
        if (paused) return "Paused";
        if (networkLost) return "No Network";
        if (!"open".equals(connectionState)) return "Connecting";
        if (!phoneOnline) return "MorseHub Phone Offline";
        return live ? "Connected" : "Syncing";
    }

    void serviceText(boolean paired) {
        String text = statusLine(paired);
        if (!ViewerService.running || text.equals(ViewerService.lastText)) return;
        ViewerService.lastText = text;
        try {
            context.getSystemService(NotificationManager.class).notify(1, NotificationHelper.buildNotification(context, text));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("service text", e);
        }
    }

    // ---- the socket ----

    /** Opens the socket; the hello goes out once it is open. */
    public void connect() {
        if (!canSync() || paused || socket != null) return;
        cancelReconnect();
        connectGen++;
        messageCount = 0;
        String relay = store.getRelay();
        while (relay.endsWith("/")) relay = relay.substring(0, relay.length() - 1);
        Request request = new Request.Builder().url(relay + "/api/ws").build();
        connectionState = "connecting";
        socketOpen = false;
        socketReady = false;
        live = false;
        socket = httpClient.newWebSocket(request, new Link(0, this, connectGen, null, null));
        // The relay has 20 s to answer the hello, or the watchdog drops the socket.
        armWatchdog(20000L);
        publishState();
    }

    /** Closes the socket on purpose; its late callbacks are ignored. */
    public void close() {
        WebSocket s = socket;
        connectGen++;
        forgetSocket();
        if (s != null) s.close(1000, "bye");
    }

    /** The socket is gone: its state is reset and its watchdog stopped. */
    void forgetSocket() {
        socket = null;
        socketOpen = false;
        socketReady = false;
        live = false;
        connectionState = "off";
        if (watchdogTask != null) ViewerHub.workerHandler.removeCallbacks(watchdogTask);
        watchdogTask = null;
    }

    public void armWatchdog(long ms) {
        if (watchdogTask != null) ViewerHub.workerHandler.removeCallbacks(watchdogTask);
        watchdogTask = new WatchdogReset(this, socket, SystemClock.elapsedRealtime());
        ViewerHub.workerHandler.postDelayed(watchdogTask, ms);
    }

    /** The socket failed or the relay closed it. */
    public void onDisconnected(int code, String reason) {
        forgetSocket();
        if (canSync() && !paused && code != 4000) scheduleReconnect();
        publishState();
    }

    /** Tries again after 2 s, doubling up to 5 min; an alarm also wakes the phone for it. */
    public void scheduleReconnect() {
        if (!canSync() || paused || socket != null) return;
        long delay = Math.min(300000L, 2000L << Math.min(retryCount, 8));
        retryCount++;
        cancelReconnect();
        reconnectTask = new Link(4, this, 0, null, null);
        ViewerHub.workerHandler.postDelayed(reconnectTask, delay);
        alarm(ViewerService.ACTION_RECONNECT, delay);
    }

    void cancelReconnect() {
        if (reconnectTask != null) ViewerHub.workerHandler.removeCallbacks(reconnectTask);
        reconnectTask = null;
    }

    /** Task 3: "Trying Again", the RECONNECT alarm: a fresh socket now. */
    public void reconnect() {
        if (!canSync()) return;
        paused = false;
        pausedCode = null;
        retryCount = 0;
        // An attempt under way is left to finish; the watchdog ends it if the relay stays silent.
        if (socket == null) connect();
        publishState();
    }

    /** Task 6, the KEEPALIVE alarm: a ping the relay must answer within 15 s. */
    public void keepalive() {
        if (!canSync() || paused) return;
        if (socket == null) {
            connect();
        } else if ("open".equals(connectionState) && keepaliveDeadline == 0L) {
            long now = SystemClock.elapsedRealtime();
            keepaliveDeadline = now;
            // Without an answer in 15 s the interval was too long for this network: the refresher
            // learns it (it records only within 20 s of the ping) and reconnects.
            ceilingTask = new CeilingRefresher(this, now);
            ViewerHub.workerHandler.postDelayed(ceilingTask, 15000L);
            sendFrame(obj("t", "ping"));
        }
        alarm(ViewerService.ACTION_KEEPALIVE, getKeepAliveInterval());
    }

    /** The keepalive for the current network type: learned by CeilingRefresher, else 4 min. */
    public long getKeepAliveInterval() {
        return store.getLong("ka_" + ViewFactory.getNetworkType(), 240000L);
    }

    /** Network lost (true) or back (false), after NetworkWatcher's debounce. */
    public void setNetworkLost(boolean lost) {
        networkLost = lost;
        if (!lost) {
            retryCount = 0;
            if (socket == null) connect();
        }
        publishState();
    }

    /** A screen resumed: come online now if the socket is down. */
    public void comeOnline() {
        ensureLoaded();
        if (canSync() && !paused && socket == null) {
            retryCount = 0;
            connect();
        }
    }

    void onOpen(int gen) {
        if (gen != connectGen) return;
        socketOpen = true;
        ArrayList<Long> pendingSeqs = new ArrayList<>();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if ((r.key.equals("send") || r.key.equals("msend")) && r.state == 0 && r.seq != null) pendingSeqs.add(r.seq);
        }
        long since = Model.INSTANCE.helloSince(store.getLong("since", 0L), pendingSeqs);
        JSONObject hello = obj("t", "hello");
        try {
            hello.put("uid", store.getUid()).put("bid", store.getBid()).put("token", store.getToken())
                    .put("since", since).put("app", "viewer").put("ver", appVersion());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sendFrame(hello);
    }

    void onFrame(int gen, String text) {
        if (gen != connectGen) return;
        lastMessageAt = SystemClock.elapsedRealtime();
        messageCount++;
        JSONObject f;
        try {
            f = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        if (keepaliveDeadline != 0L) {
            // Anything heard after a keepalive ping proves the socket alive.
            keepaliveDeadline = 0L;
            if (ceilingTask != null) ViewerHub.workerHandler.removeCallbacks(ceilingTask);
            ceilingTask = null;
        }
        try {
            switch (f.optString("t")) {
                case "ready":
                    onReady(f);
                    break;
                case "keys":
                    onKeys(f.optJSONArray("items"));
                    break;
                case "items":
                    onItems(f.optJSONArray("items"));
                    break;
                case "ack":
                    onAck(f);
                    break;
                case "phone":
                    phoneOnline = f.optBoolean("online");
                    phoneSeenAt = f.optLong("at");
                    scheduleRefresh();
                    break;
                case "reply":
                    onReply(f.optString("id"), f.isNull("err") ? null : f.optString("err", null), f.optString("tok", null));
                    break;
                case "err":
                    unpair(f.optString("code", "removed"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("frame " + f.optString("t"), e);
        }
    }

    void onReady(JSONObject f) throws Exception {
        socketReady = true;
        connectionState = "open";
        retryCount = 0;
        if (watchdogTask != null) ViewerHub.workerHandler.removeCallbacks(watchdogTask);
        watchdogTask = null;
        JSONObject phone = f.optJSONObject("phone");
        if (phone != null) {
            phoneOnline = phone.optBoolean("online");
            phoneSeenAt = phone.optLong("at");
        }
        phoneNotice = Model.INSTANCE.phoneOutdated(f);
        plan = f.optJSONObject("plan");
        String code = f.isNull("paused") ? null : f.optString("paused", null);
        if (code != null) {
            // A paused account stays off until the user asks to try again or, every 10 minutes, the
            // RECONNECT alarm does (task 3).
            paused = true;
            pausedCode = code;
            close();
            alarm(ViewerService.ACTION_RECONNECT, 600000L);
            publishState();
            return;
        }
        paused = false;
        pausedCode = null;
        fetchConfig();
        publishState();
    }

    void onKeys(JSONArray items) throws Exception {
        if (items == null) return;
        String enc = store.prefs.getString("dev", null);
        if (enc == null) return;
        PrivateKey dev = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(store.decrypt(enc)));
        for (int i = 0; i < items.length(); i++) {
            JSONObject w = items.getJSONObject(i);
            if (recordKeys.containsKey(w.getInt("kv"))) continue;
            try {
                store.storeKey(w.getInt("kv"), PairingCrypto.INSTANCE.decryptWithEcdh(store.getUid(), w, dev));
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log("key " + w.optInt("kv"), e);
            }
        }
        loadKeys();
        openAll();
        scheduleRefresh();
    }

    void onItems(JSONArray items) throws Exception {
        boolean first = store.prefs.getBoolean("first", false);
        ArrayList batch = new ArrayList();
        ArrayList fresh = new ArrayList();
        long since = store.getLong("since", 0L);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject e = items.getJSONObject(i);
            Long seq = e.has("seq") ? e.getLong("seq") : null;
            SyncRecord r = new SyncRecord(e.getString("id"), e.getString("k"), e.getInt("kv"), e.getString("iv"),
                    e.getString("ct"), seq, e.optString("by", null), e.has("at") ? e.getLong("at") : null, e.optInt("state"));
            if (seq != null) since = Math.max(since, seq);
            boolean known = payloads.containsKey(r.id);
            records.put(r.id, r);
            batch.add(r);
            // A record seen before (one of ours coming back, or a new state) is only stored again.
            if (known) statusById.remove(r.id);
            else fresh.add(r);
        }
        store.storeRecords(batch, since);
        String uid = store.getUid();
        for (Object o : fresh) {
            SyncRecord r = (SyncRecord) o;
            byte[] key = recordKeys.get(r.keyVersion);
            if (key == null) continue;
            try {
                JSONObject in = PairingCrypto.INSTANCE.decryptPayload(key, uid, r.toJson());
                payloads.put(r.id, in);
                // The backlog right after pairing is history: it alerts nothing.
                absorb(r, in, !first);
            } catch (Exception ex) {
                ErrorLogger.INSTANCE.log("open " + r.key, ex);
            }
        }
        if (!live && socketReady) {
            // The first items frame after ready ends the backlog: the session is live.
            live = true;
            if (first) store.prefs.edit().putBoolean("first", false).apply();
            flushHeld();
            sendUpdateStatus();
        }
        scheduleRefresh();
    }

    /** Records written here while offline go out now: sends as "send", the rest as one "put". */
    void flushHeld() {
        JSONArray put = new JSONArray();
        String bid = store.getBid();
        for (Object o : records.values()) {
            SyncRecord r = (SyncRecord) o;
            if (r.seq != null || !bid.equals(r.sentBy) || r.state == 2) continue;
            try {
                if (r.key.equals("send") || r.key.equals("msend")) {
                    if (sendFrame(obj("t", "send", "rec", r.toJson()))) statusById.put(r.id, "sending");
                } else if (!r.key.equals("dial") && !r.key.equals("act")) {
                    put.put(r.toJson());
                }
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log("flush", e);
            }
        }
        if (put.length() > 0) {
            try {
                sendFrame(obj("t", "put", "items", put));
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log("flush", e);
            }
        }
    }

    void onAck(JSONObject f) {
        String id = f.optString("id");
        SyncRecord r = (SyncRecord) records.get(id);
        if (r == null) return;
        if (f.has("seq")) {
            r.seq = f.optLong("seq");
            // The relay has it now; it is no longer only this session's guess.
            optimistic.remove(id);
        }
        if (f.has("at")) r.sentAt = f.optLong("at");
        r.state = f.optInt("state", r.state);
        String err = f.isNull("err") ? null : f.optString("err", null);
        if (err != null) sendErrors.put(id, err);
        if (r.state >= 1 || err != null) statusById.remove(id);
        if (!r.key.equals("dial") && !r.key.equals("act")) store.storeRecords(Collections.singletonList(r), null);
        scheduleRefresh();
    }

    public boolean sendFrame(JSONObject frame) {
        WebSocket s = socket;
        return s != null && s.send(frame.toString());
    }

    // ---- records out ----

    /** Seals an inner record with the newest key; the record is kept in memory but not stored. */
    public Pair encryptFor(String kind, JSONObject inner) {
        if (recordKeys.isEmpty()) return null;
        Map.Entry<Integer, byte[]> key = recordKeys.entrySet().iterator().next();
        JSONObject env = PairingCrypto.INSTANCE.encryptPayload(key.getValue(), store.getUid(), PairingCrypto.INSTANCE.randomId(),
                kind, key.getKey(), inner.toString());
        SyncRecord r = new SyncRecord(env.optString("id"), kind, key.getKey(), env.optString("iv"), env.optString("ct"), null,
                store.getBid(), System.currentTimeMillis(), 0);
        records.put(r.id, r);
        payloads.put(r.id, inner);
        return new Pair(r, env);
    }

    /** Seals, keeps and stores a record; null without a key. */
    public Pair appendRecord(String kind, JSONObject inner) {
        Pair p = encryptFor(kind, inner);
        if (p == null) return null;
        SyncRecord r = (SyncRecord) p.getFirst();
        storeRecords(this, Collections.singletonList(r));
        absorb(r, inner, false);
        return p;
    }

    /** A viewer record for the phone (trq, pfetch, tr, upd): stored, sent when live, tracked. */
    public void sendAndTrack(String kind, JSONObject inner) {
        Pair p = appendRecord(kind, inner);
        if (p == null) return;
        SyncRecord r = (SyncRecord) p.getFirst();
        optimistic.add(r.id);
        if (socket != null && live) sendFrame(obj("t", "put", "items", new JSONArray().put(p.getSecond())));
    }

    public static void storeRecords(SyncSession session, List list) {
        session.store.storeRecords(list, null);
    }

    public void removeRecord(String id) {
        records.remove(id);
        payloads.remove(id);
        statusById.remove(id);
    }

    /** Drops what is tracked for a send that was cancelled here. */
    public void forgetSend(String id) {
        statusById.remove(id);
        resending.remove(id);
        sendErrors.remove(id);
        cancelDialTimeout(id);
    }

    public void cancelDialTimeout(String id) {
        Runnable r = (Runnable) dialTimeouts.remove(id);
        if (r != null) ViewFactory.cancelPostedRunnable(r);
    }

    public static List recipientsOf(String kind, JSONObject payload) {
        ArrayList out = new ArrayList();
        JSONArray to = "msend".equals(kind) ? payload.optJSONArray("to") : null;
        if (to != null) {
            for (int i = 0; i < to.length(); i++) out.add(to.optString(i));
        } else if (payload.has("addr")) {
            out.add(payload.optString("addr"));
        }
        return out;
    }

    /** Why a text may not go out now, or null. */
    public String sendBlockReason(List recipients, String body, boolean pics) {
        if (!canSync()) return "Not paired";
        if (paused) return "MorseHub is paused for this account";
        if (recordKeys.isEmpty() || waitingForKey()) return "Waiting for key from MorseHub phone";
        if (recipients == null || recipients.isEmpty()) return "Not sent · No number";
        if (!pics && (body == null || body.trim().isEmpty())) return "Not sent · Type a text first";
        if (pics && !mmsEnabled) return "Update MorseHub Host to send pictures";
        return null;
    }

    /** A new send (or msend with pictures or several recipients): stored, and sent when live. */
    public void sendMessage(List recipients, String body, JSONArray pics) {
        try {
            boolean multi = pics != null || recipients.size() > 1;
            JSONObject inner = new JSONObject().put("v", 1).put("addr", recipients.get(0)).put("body", body == null ? "" : body)
                    .put("ts", System.currentTimeMillis());
            if (recipients.size() > 1) inner.put("to", new JSONArray(recipients));
            if (pics != null) inner.put("pics", pics);
            Pair p = appendRecord(multi ? "msend" : "send", inner);
            if (p == null) return;
            SyncRecord r = (SyncRecord) p.getFirst();
            // "hold": written while offline; it goes out on the next hello (flushHeld).
            boolean sent = live && sendFrame(obj("t", "send", "rec", p.getSecond()));
            statusById.put(r.id, sent ? "sending" : "hold");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recipients of a thread: its members for a group, else its address. */
    public List threadRecipients(String addr) {
        for (Object o : threads) {
            Conversation c = (Conversation) o;
            if (c.key.equals(addr) || c.addr.equals(addr)) {
                if (c.group && c.members != null && !c.members.isEmpty()) return new ArrayList(c.members);
                return Collections.singletonList(c.addr);
            }
        }
        return Collections.singletonList(addr);
    }

    public void deleteItems(List ids) {
        new BackgroundTask(this, null, new ArrayList(ids), 3).run();
    }

    // ---- read marks ----

    public void markRead(String key) {
        String addr = key;
        for (Object o : threads) {
            Conversation c = (Conversation) o;
            if (c.key.equals(key)) addr = c.addr;
        }
        long upTo = System.currentTimeMillis();
        try {
            Pair p = appendRecord("rd", new JSONObject().put("addr", addr).put("upTo", upTo));
            if (p != null && socket != null && live) sendFrame(obj("t", "put", "items", new JSONArray().put(p.getSecond())));
            // Kept here too, so the mark holds before the record reaches the relay.
            Map marks = new HashMap(store.loadReadMarks());
            marks.put(Model.INSTANCE.normAddr(addr), upTo);
            store.putOrRemoveString("read", store.encrypt(new JSONObject(marks).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("read", e);
        }
        notifiedThreads.remove(key);
        context.getSystemService(NotificationManager.class).cancel(CallNotifier.notificationId(key));
        scheduleRefresh();
    }

    /** Task 27, "Mark All Read". */
    public void markAllRead() {
        for (Object o : new ArrayList(threads)) {
            Conversation c = (Conversation) o;
            if (c.unread > 0) markRead(c.key);
        }
    }

    /** A stored call was called back: its thread counts as read. */
    public void callBackDone(String recordId) {
        JSONObject in = (JSONObject) payloads.get(recordId);
        if (in != null && in.has("addr")) markRead(Model.INSTANCE.normAddr(in.optString("addr")));
    }

    // ---- alerts ----

    void textAlert(JSONObject in) {
        String addr = in.optString("addr", null);
        String key = addr == null ? "" : Model.INSTANCE.normAddr(addr);
        String name = addr == null ? null : (String) contacts.get(key);
        Pair note = Model.INSTANCE.noteText("text", addr, in.optString("body", ""), name, store.isPrivacyEnabled());
        notifiedThreads.add(key);
        CallNotifier.showNotification(context, new Alert(key, "text", (String) note.getFirst(), (String) note.getSecond(),
                store.isPrivacyEnabled(), false, true, false, null, null));
    }

    /** A new call state from the phone: ring, update, or end the call here. */
    void onCallState(JSONObject c, boolean alert) {
        if (call != null && call.optLong("ts") > c.optLong("ts")) return;
        JSONObject prev = call;
        call = c;
        String state = c.optString("state");
        if (sentAction != null) {
            // The phone answered with a new state, so the pending action is done.
            sentAction.active = false;
            sentAction = null;
            pendingAction = null;
        }
        if (ringWatch != null && "idle".equals(state) && c.optBoolean("missed")) ringWatch.rejected = true;
        if (!alert) return;
        boolean privacy = store.isPrivacyEnabled();
        String addr = c.optString("addr", null);
        String name = c.optString("name", null);
        if (name == null && addr != null) name = (String) contacts.get(Model.INSTANCE.normAddr(addr));
        String who = name != null ? name : addr != null ? Model.INSTANCE.formatAddr(addr) : null;
        // The alert is keyed by the caller's thread, so a missed call opens that thread; the phone's
        // own call key only goes back with call actions.
        String key = alertKey(c);
        // A ringing state older than a minute is history, not a call to ring for.
        if ("ringing".equals(state) && System.currentTimeMillis() - c.optLong("ts") < 60000L) {
            JSONObject pk = c.optJSONObject("pk");
            RingRow row = pk == null ? null : new RingRow(pk.optString("case", "ring"), pk.optString("title", "Personal Call"),
                    pk.optString("line", null), pk.optBoolean("answer"), pk.optBoolean("voicemail"), pk.optBoolean("ring"),
                    pk.optBoolean("full"), pk.optString("name", ""));
            CallNotifier.showNotification(context, new Alert(key, "call", who == null ? "Unknown Number" : who, "Incoming call",
                    privacy, true, false, false, who, row));
        } else if (prev != null && c.optString("key").equals(prev.optString("key")) && ("idle".equals(state)
                && !"idle".equals(prev.optString("state")) || "active".equals(state) && "ringing".equals(prev.optString("state")))) {
            // Ended, or answered on the phone: either way it rings here no longer.
            boolean missed = "ringing".equals(prev.optString("state")) && c.optBoolean("missed");
            Pair note = Model.INSTANCE.noteText("call", addr, null, name, privacy);
            // A call or missed alert for the active call key ends its ringing (CallNotifier).
            CallNotifier.showNotification(context, new Alert(key, missed ? "missed" : "call", (String) note.getFirst(),
                    missed ? "Missed call" : (String) note.getSecond(), privacy, false, false, true, who, null));
            if (!missed) context.getSystemService(NotificationManager.class).cancel(CallNotifier.notificationId(key));
        }
        scheduleRefresh();
    }

    static String alertKey(JSONObject c) {
        String addr = c.optString("addr", "");
        return addr.isEmpty() ? c.optString("key") : Model.INSTANCE.normAddr(addr);
    }

    /** Sends "pickup", "decline" or "end" for the current call; pending until the phone answers. */
    public void callAction(String act) {
        // One action at a time; a timed-out one (MultiTask 0) no longer blocks the next.
        if (call == null || sentAction != null && sentAction.active) return;
        JSONArray acts = call.optJSONArray("acts");
        boolean offered = false;
        for (int i = 0; acts != null && i < acts.length(); i++) offered |= act.equals(acts.optString(i));
        if (!offered) return;
        try {
            Pair p = encryptFor("act", new JSONObject().put("v", 1).put("act", act).put("key", call.optString("key"))
                    .put("ts", System.currentTimeMillis()));
            boolean sent = p != null && sendFrame(obj("t", "send", "rec", p.getSecond()));
            // A call action is live only: the relay keeps it, this session does not.
            if (p != null) removeRecord(((SyncRecord) p.getFirst()).id);
            if (!sent) {
                showNotice("Offline · Retry when it's back", false);
                return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pendingAction = act;
        sentAction = new PendingCallAction(act);
        // Without an answer in 10 s the action is no longer shown as pending (MultiTask 0).
        ViewerHub.workerHandler.postDelayed(new MultiTask(this, sentAction, 0), 10000L);
        if (act.equals("pickup") && call.optJSONObject("pk") != null) {
            // The call comes here through the carrier: watch for it to ring on this phone.
            ringWatch = new RingWatch(SystemClock.elapsedRealtime() + 30000L);
            checkRing();
        }
        scheduleRefresh();
    }

    /** Polls the phone's own call state while a picked-up call (or a test call) should ring here. */
    public void checkRing() {
        String st = PhoneCallUtil.callState;
        boolean ringing = "ringing".equals(st) || "offhook".equals(st);
        if (testCall != null && "watch".equals(testCall.state) && ringing) {
            reportBetaSeen(null, null, true);
        }
        // The phone's check call to this phone's number: its ringing here is reported once ("seen").
        VerifyInfo v = pickupState == null ? null : pickupState.verify;
        if (ringing && v != null && "calling".equals(v.state) && pickupState.setup != null
                && store.getBid().equals(pickupState.setup.bid) && !v.token.equals(seenTok)
                && sendPickupRequest("seen", obj("tok", v.token), false)) {
            seenTok = v.token;
        }
        RingWatch w = ringWatch;
        if (w == null) return;
        // Answered here (offhook) ends the watch; while this phone rings, the moving screen stays.
        if ("offhook".equals(st)) w.answered = true;
        if (w.answered || w.rejected) {
            ringWatch = null;
            scheduleRefresh();
            return;
        }
        if (ringTimeout != null) ViewerHub.workerHandler.removeCallbacks(ringTimeout);
        ringTimeout = new MultiTask(this, w, 4);
        ViewerHub.workerHandler.postDelayed(ringTimeout, 1000L);
    }

    public void showNotice(String text, boolean warn) {
        // After the state the caller publishes next: a screen that closes on it (the call screen
        // when a picked-up call never rang here) would take the note away with it.
        ViewerHub.workerHandler.post(() -> ViewFactory.showToast(text));
    }

    // ---- phone settings (pset) ----

    public SettingsState buildSettingsState() {
        JSONObject set = hostStatus == null ? null : hostStatus.optJSONObject("set");
        SettingChange done = settled;
        // A change the phone accepted stays pending until its "hs" record shows the new value.
        if (done != null && set != null && String.valueOf(done.value).equals(String.valueOf(set.opt(done.key)))) {
            settled = null;
            done = null;
        }
        return new SettingsState(set, done, activeRequest, notice);
    }

    public void updateNotice(String text, long ms) {
        notice = text;
    }

    /** The reply to a pset (code null = done) or its timeout. */
    public void completeChange(String id, String code) {
        SettingChange h = activeRequest;
        if (h == null || !h.id.equals(id)) return;
        if (h.timeoutTask != null) ViewFactory.cancelPostedRunnable(h.timeoutTask);
        activeRequest = null;
        activeTarget = h.key;
        if (code == null) {
            settled = h;
            notice = null;
        } else {
            updateNotice(PhoneSettings.INSTANCE.errorMessage(code, h.key), 0L);
        }
        scheduleRefresh();
    }

    public void failChange(String id, String code) {
        completeChange(id, code);
    }

    // ---- Pick Up Calls (pkreq) ----

    public static void sendCommand(SyncSession session, String op, JSONObject fields, boolean on) {
        session.sendPickupRequest(op, fields, on);
    }

    /** Like sendPickupRequest, but a not-live session only says so. */
    public void sendIfLive(String op, JSONObject fields, boolean on) {
        if (!"open".equals(connectionState)) {
            problem = PickupSchedule.INSTANCE.messageFor("notLive", "");
            scheduleRefresh();
            return;
        }
        sendPickupRequest(op, fields, on);
    }

    /**
     * Seals a pickup request for the phone and sends it; one at a time, answered by a reply or
     * failed after 10 s. on is the value being switched to; the next "pku" record shows it.
     */
    public boolean sendPickupRequest(String op, JSONObject fields, boolean on) {
        String name = pickupPhoneName();
        if (pendingRequest != null) {
            problem = PickupSchedule.INSTANCE.messageFor("busy", name);
            scheduleRefresh();
            return false;
        }
        JSONObject req = PickupSchedule.INSTANCE.buildSignedRequest(recordKeys, store.getBid(), op, fields, System.currentTimeMillis());
        if (req == null) {
            problem = PickupSchedule.INSTANCE.messageFor("noKey", name);
            scheduleRefresh();
            return false;
        }
        if (op.equals("setup")) lastSetup = fields;
        if (!"open".equals(connectionState) || !sendFrame(obj("t", "pkreq", "rec", req))) {
            problem = PickupSchedule.INSTANCE.messageFor("notLive", name);
            scheduleRefresh();
            return false;
        }
        pendingRequest = new PendingRequest(req.optString("id"));
        pendingOp = op;
        changing = true;
        problem = null;
        requestTimeout = new MultiTask(this, pendingRequest, 1);
        ViewerHub.workerHandler.postDelayed(requestTimeout, 10000L);
        // Published at once: from here until the phone answers the state shows the change running,
        // so a screen waiting for the answer takes no earlier state for it.
        publishState();
        return true;
    }

    String pickupPhoneName() {
        JSONObject setup = setupJson();
        return setup != null ? setup.optString("name", "another phone") : "another phone";
    }

    public void failRequest(String id, String reason) {
        onReply(id, reason == null ? "timeout" : reason, null);
    }

    void onReply(String id, String err, String tok) {
        if (activeRequest != null && activeRequest.id.equals(id)) {
            completeChange(id, err);
            return;
        }
        if (pendingRequest == null || !pendingRequest.id.equals(id)) return;
        String op = pendingOp;
        if (requestTimeout != null) ViewerHub.workerHandler.removeCallbacks(requestTimeout);
        requestTimeout = null;
        pendingRequest = null;
        pendingOp = null;
        changing = false;
        conflict = "tok".equals(err);
        if (err != null) {
            problem = PickupSchedule.INSTANCE.messageFor(err, pickupPhoneName());
            // A schedule edited from an old revision: the screen reloads the new one.
            if (err.equals("changed")) scheduleRevision++;
            if ("beta".equals(op) && testCall != null) reportBetaSeen(problem, "service", false);
        } else {
            // ScheduleActivity closes on exactly this text. The phone taking a test's result
            // leaves that result shown.
            if (!"beta_seen".equals(op)) problem = "Changed on MorseHub phone";
            if ("beta".equals(op) && tok != null) betaTicket(tok);
        }
        scheduleRefresh();
    }

    /** A new check of this phone's number, with the name and number of the last setup. */
    public void newCode() {
        if (lastSetup != null) sendPickupRequest("setup", lastSetup, false);
    }

    /** The PKBEAT alarm: while this phone picks up calls it keeps its socket up every 5 min. */
    public void pickupBeat() {
        if (!canSync() || !PickupSchedule.INSTANCE.isSetupFor(pickupState, store.getBid())) return;
        if (socket == null) connect();
        else sendFrame(obj("t", "ping"));
        alarm(ViewerService.ACTION_PKBEAT, 300000L);
    }

    /** Task 12, "Try It (Beta)": asks the phone for a ticket for the test line. */
    public void startBetaTest() {
        if (testCall != null) return;
        if (testCallUrl == null) {
            problem = PickupSchedule.INSTANCE.messageFor("service", pickupPhoneName());
            scheduleRefresh();
            return;
        }
        TestCallState tr = new TestCallState(System.currentTimeMillis());
        tr.state = "asked";
        testCall = tr;
        if (!sendPickupRequest("beta", new JSONObject(), true)) {
            testCall = null;
            return;
        }
        tr.callback = new TestCallTimeout(this, tr, 0);
        ViewerHub.workerHandler.postDelayed(tr.callback, 20000L);
    }

    /** The phone gave a ticket: the test line is asked to call the personal phone. */
    void betaTicket(String tok) {
        TestCallState tr = testCall;
        if (tr == null || !"asked".equals(tr.state)) return;
        if (tr.callback != null) ViewerHub.workerHandler.removeCallbacks(tr.callback);
        tr.state = "ticket";
        tr.callback = new TestCallTimeout(this, tr, 1);
        ViewerHub.workerHandler.postDelayed(tr.callback, 20000L);
        try {
            String body = new JSONObject().put("ticket", tok).put("from", testCallFrom).toString();
            Request request = new Request.Builder().url(testCallUrl)
                    .post(RequestBody.create(body, MediaType.parse("application/json; charset=utf-8"))).build();
            tr.state = "calling";
            httpClient.newCall(request).enqueue(new Link(2, this, 0, null, tr));
        } catch (Exception e) {
            reportBetaSeen(PickupSchedule.INSTANCE.messageFor("service", pickupPhoneName()), "service", false);
        }
    }

    /** Ends a test call: the phone is told how it went, and the user sees message. */
    public void reportBetaSeen(String message, String reason, boolean seen) {
        TestCallState tr = testCall;
        testCall = null;
        if (tr != null && tr.callback != null) ViewerHub.workerHandler.removeCallbacks(tr.callback);
        try {
            JSONObject fields = new JSONObject().put("ok", seen);
            if (reason != null) fields.put("reason", reason);
            // With another pickup request in flight the phone is not told; it times the test out.
            if (pendingRequest == null) sendPickupRequest("beta_seen", fields, seen);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("beta", e);
        }
        if (message != null) problem = message;
    }

    // ---- blobs ----

    /** Starts fetches from the queue, two at a time. */
    public void processQueue() {
        String token = store.getToken();
        while (fetching < 2 && !blobQueue.isEmpty()) {
            AttachmentRef ref = (AttachmentRef) blobQueue.poll();
            Request request = new Request.Builder().url(trimmedRelay() + "/api/blob/" + ref.id)
                    .header("Authorization", "Bearer " + token).build();
            fetching++;
            httpClient.newCall(request).enqueue(new Link(1, this, 0, ref, null));
        }
    }

    /** A deferred ref: fetched again when nothing came, else delivered. */
    public void processRef(AttachmentRef ref, byte[] data, int status, boolean cached) {
        if (data == null && status == 0) {
            blobStates.remove(ref.id);
            if (blobWaiters.containsKey(ref.id)) {
                blobStates.put(ref.id, "loading");
                blobQueue.add(ref);
                processQueue();
            }
            return;
        }
        onReceive(ref, data, status, cached);
    }

    /**
     * A blob arrived (status 200) or failed. Fetched bytes are opened with the attachment's key;
     * cached ones are already plain. Waiters get the bytes, or null.
     */
    public void onReceive(AttachmentRef ref, byte[] data, int status, boolean cached) {
        if (!cached && fetching > 0) fetching--;
        String id = ref.id;
        byte[] plain = null;
        if (status == 200 && data != null) {
            try {
                plain = cached ? data : openBlob(ref, data);
            } catch (Exception e) {
                ErrorLogger.INSTANCE.log("blob", e);
            }
        }
        if (plain != null) {
            synchronized (blobCache) {
                byte[] old = (byte[]) blobCache.put(id, plain);
                cachedBytes += plain.length - (old == null ? 0 : old.length);
                Iterator it = blobCache.entrySet().iterator();
                while (cachedBytes > BLOB_CACHE && it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (e.getKey().equals(id)) continue;
                    cachedBytes -= ((byte[]) e.getValue()).length;
                    it.remove();
                }
            }
            blobStates.remove(id);
            blobFailedAt.remove(id);
        } else if (status == 404) {
            blobStates.put(id, "expired");
        } else if (status >= 400 || data != null) {
            blobStates.put(id, "failed");
        } else {
            // A transport failure is not final: a later fetch may try again.
            blobStates.remove(id);
            blobFailedAt.put(id, System.currentTimeMillis());
        }
        List waiters = (List) blobWaiters.remove(id);
        if (waiters != null) {
            for (Object cb : waiters) ViewerHub.mainHandler.post(new CallbackTask((Function1) cb, plain, 1));
        }
        processQueue();
        scheduleRefresh();
    }

    static byte[] openBlob(AttachmentRef ref, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PairingCrypto.INSTANCE.base64UrlDecode(ref.key), "AES"),
                new GCMParameterSpec(128, PairingCrypto.INSTANCE.base64UrlDecode(ref.iv)));
        return c.doFinal(data);
    }

    /**
     * Sends a picture: sealed with a new key, put on the relay, then an msend with the attachment
     * (UploadCallback → UploadTask → uploadDone).
     */
    public void sendPicture(List recipients, String body, PreparedImage img, ResultCallback done) {
        String reason = uploading ? "Sending a picture already" : sendBlockReason(recipients, body, true);
        if (reason != null) {
            ViewerHub.mainHandler.post(new CallbackRunner(done, reason, 5));
            return;
        }
        try {
            byte[] key = new byte[16];
            byte[] iv = new byte[12];
            PairingCrypto.INSTANCE.getSecureRandom().nextBytes(key);
            PairingCrypto.INSTANCE.getSecureRandom().nextBytes(iv);
            byte[] idBytes = new byte[16];
            PairingCrypto.INSTANCE.getSecureRandom().nextBytes(idBytes);
            String id = "x-" + PairingCrypto.INSTANCE.base64UrlEncode(idBytes);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] cipher = c.doFinal(img.data);
            Request request = new Request.Builder().url(trimmedRelay() + "/api/blob/" + id)
                    .header("Authorization", "Bearer " + store.getToken())
                    .put(RequestBody.create(cipher, MediaType.parse("application/octet-stream"))).build();
            uploading = true;
            httpClient.newCall(request).enqueue(new UploadCallback(this, done, id, key, iv, cipher, img.data, img.mime,
                    img.width, img.height, recipients, body));
        } catch (Exception e) {
            uploading = false;
            ViewerHub.mainHandler.post(new CallbackRunner(done, MessageFormatter.pictureUploadError("offline"), 5));
        }
        scheduleRefresh();
    }

    /** The relay's answer to a picture upload (from UploadTask). */
    public void uploadDone(int status, String blobId, byte[] key, byte[] iv, byte[] plain, String mime, Integer width,
            Integer height, List recipients, String body, ResultCallback done, String error) {
        uploading = false;
        if (status == 200 && error == null) {
            try {
                JSONObject pic = new JSONObject().put("pid", "p1").put("id", blobId).put("key", PairingCrypto.INSTANCE.base64UrlEncode(key))
                        .put("iv", PairingCrypto.INSTANCE.base64UrlEncode(iv)).put("mime", mime).put("size", plain.length);
                if (width != null) pic.put("w", width);
                if (height != null) pic.put("h", height);
                synchronized (blobCache) {
                    // The sender keeps the picture, so showing it needs no fetch.
                    blobCache.put(blobId, plain);
                    cachedBytes += plain.length;
                }
                sendMessage(recipients, body, new JSONArray().put(pic));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ViewerHub.mainHandler.post(new FixedResultRunner(done, 12));
        } else {
            ViewerHub.mainHandler.post(new CallbackRunner(done, MessageFormatter.pictureUploadError(error != null ? error : "http" + status), 5));
        }
        scheduleRefresh();
    }

    // ---- config, banner, update ----

    /** Task 17, and after each hello: GET /api/config, applied by ConfigApplier. */
    public void fetchConfig() {
        configAt = System.currentTimeMillis();
        Request request = new Request.Builder().url(trimmedRelay() + "/api/config").build();
        httpClient.newCall(request).enqueue(new Link(5, this, 0, null, null));
    }

    /** A screen resumed: the config is fetched again when it is older than 6 h. */
    public void checkUpdates() {
        if (canSync() && System.currentTimeMillis() - configAt > 21600000L) fetchConfig();
    }

    /** Task 16, "Check for update": ApkUpdater on its own thread, reported back as "self"; while one runs, another ends "busy". */
    public void checkForUpdate() {
        if (ApkUpdater.inProgress) {
            ApkUpdater.setStatus(context, "self", "failed", "busy");
            return;
        }
        ApkUpdater.inProgress = true;
        new Thread(new Link(6, this, 0, null, null), "mh-update").start();
    }

    public void applyBanner(JSONObject j) {
        Model.Banner b = Model.INSTANCE.parseBanner(j);
        Set hidden = store.prefs.getStringSet("hidden_banners", Collections.emptySet());
        banner = b == null || !Model.INSTANCE.showBanner(b, "viewer", appVersion(), hidden) ? null
                : new Banner(b.getId(), b.getText(), b.getLevel(), b.getApps(), b.getBelow(), b.getUrl());
        scheduleRefresh();
    }

    public void hideBanner(String id) {
        HashSet hidden = new HashSet(store.prefs.getStringSet("hidden_banners", Collections.emptySet()));
        hidden.add(id);
        store.prefs.edit().putStringSet("hidden_banners", hidden).apply();
        if (banner != null && banner.id.equals(id)) banner = null;
        scheduleRefresh();
    }

    /** "Hide for a Day" on a phone health item. */
    public void hideHealth(String key) {
        store.putLong("hh_" + key, System.currentTimeMillis() + 86400000L);
        scheduleRefresh();
    }

    public void dismissSwitch() {
        switchText = null;
        scheduleRefresh();
    }

    /** The viewer's version and offered update, as the phone is told them. */
    public String getVersionSignature() {
        return appVersion() + "|" + (updateOffer == null ? "" : updateOffer.version);
    }

    /** The phone is told this viewer's version when it changed since the last report. */
    public void reportVersion() {
        String s = getVersionSignature();
        try {
            sendAndTrack("vr", new JSONObject().put("v", 1).put("ver", appVersion())
                    .put("latest", updateOffer == null ? JSONObject.NULL : updateOffer.version));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("vr", e);
            return;
        }
        store.putOrRemoveString("vr_sig", s);
    }

    /** The last update status (TaskRunnable 0) goes to the phone as an "upd" record once live. */
    public void sendUpdateStatus() {
        JSONObject s = pendingUpdateStatus;
        if (s == null || !canSync() || !live) return;
        pendingUpdateStatus = null;
        sendAndTrack("upd", s);
    }

    public void voiceReport(String state, String detail) {
        voiceState = state;
        voiceDetail = detail;
        scheduleRefresh();
    }

    // ---- dial ----

    /** ActionTask 11: 3 s after a dial request, one the phone has not taken is cancelled. */
    public void dialTimeout(String id) {
        dialTimeouts.remove(id);
        statusById.remove(id);
        SyncRecord r = (SyncRecord) records.get(id);
        if (r != null && r.state == 0) {
            sendFrame(obj("t", "cancel", "id", id));
            showNotice("MorseHub phone didn't answer · Not called", true);
        }
        removeRecord(id);
        scheduleRefresh();
    }

    // ---- unpair ----

    /**
     * Ends this pairing here: socket, alarms, records and keys go; reason "self" is a removal asked
     * for on this phone, "removed" or "deleted" come from the relay.
     */
    public void unpair(String reason) {
        close();
        cancelReconnect();
        for (String a : new String[]{ViewerService.ACTION_RECONNECT, ViewerService.ACTION_KEEPALIVE, ViewerService.ACTION_PKBEAT}) {
            cancelAlarm(a);
        }
        store.reset();
        records.clear();
        payloads.clear();
        recordKeys = new LinkedHashMap<>();
        statusById.clear();
        synchronized (blobCache) {
            blobCache.clear();
            cachedBytes = 0L;
        }
        call = null;
        hostStatus = null;
        unpairReason = "self".equals(reason) ? null : reason;
        // A new pairing makes a new session (ViewerHub.initialize).
        if (ViewerHub.hub == this) ViewerHub.hub = null;
        publishState();
        context.stopService(new Intent(context, ViewerService.class));
    }

    // ---- helpers ----

    void alarm(String action, long delayMs) {
        try {
            AlarmManager am = context.getSystemService(AlarmManager.class);
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, alarmIntent(action));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("alarm", e);
        }
    }

    void cancelAlarm(String action) {
        try {
            context.getSystemService(AlarmManager.class).cancel(alarmIntent(action));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log("alarm", e);
        }
    }

    PendingIntent alarmIntent(String action) {
        Intent intent = new Intent(context, ViewerService.class).setAction(action);
        return PendingIntent.getForegroundService(context, action.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    String trimmedRelay() {
        String relay = store.getRelay();
        while (relay.endsWith("/")) relay = relay.substring(0, relay.length() - 1);
        return relay;
    }

    String appVersion() {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "?" : v;
        } catch (Exception e) {
            return "?";
        }
    }

    static JSONObject obj(String k, Object v) {
        try {
            return new JSONObject().put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(String k, Object v, String k2, Object v2) {
        try {
            return new JSONObject().put(k, v).put(k2, v2);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone settings as SettingsActivity shows them. */
    public static final class SettingsState {
        /** The phone's current values (callsOn, dirOn, dirRead, dirTyping, pm), or null before its status came. */
        public final JSONObject values;
        /** A change the phone accepted that its status does not show yet. */
        public final SettingChange pending;
        /** The change waiting for the phone's reply. */
        public final SettingChange active;
        public final String notice;

        public SettingsState(JSONObject values, SettingChange pending, SettingChange active, String notice) {
            this.values = values;
            this.pending = pending;
            this.active = active;
            this.notice = notice;
        }
    }

    /**
     * The session's OkHttp listener and worker posts, by kind: 0 the WebSocket, 1 a blob fetch, 2 the
     * test-line request, 3 the coalesced refresh, 4 a reconnect, 5 the config fetch, 6 the update
     * check, 7 one received frame. Network callbacks only post to the worker, where the session
     * runs.
     */
    public static final class Link extends WebSocketListener implements Callback, Runnable {
        public final int kind;
        public final SyncSession session;
        public final int gen;
        public final AttachmentRef ref;
        public final Object extra;

        public Link(int kind, SyncSession session, int gen, AttachmentRef ref, Object extra) {
            this.kind = kind;
            this.session = session;
            this.gen = gen;
            this.ref = ref;
            this.extra = extra;
        }

        @Override
        public void run() {
            SyncSession s = session;
            switch (kind) {
                case 3:
                    s.refresh();
                    return;
                case 4:
                    s.reconnectTask = null;
                    s.connect();
                    return;
                case 6:
                    ApkUpdater.instance.checkForUpdate(s.context, "self");
                    ApkUpdater.inProgress = false;
                    return;
                case 7:
                    s.onFrame(gen, (String) extra);
                    return;
                case 8:
                    s.onOpen(gen);
                    return;
                case 9: {
                    try {
                        // Kind 0 takes the update offer and test line, kind 1 the banner.
                        JSONObject config = new JSONObject((String) extra);
                        new ConfigApplier(s, config, 0).run();
                        new ConfigApplier(s, config, 1).run();
                    } catch (Exception e) {
                        ErrorLogger.INSTANCE.log("config", e);
                    }
                    return;
                }
                default:
                    return;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ViewerHub.workerHandler.post(new Link(8, session, gen, null, null));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            ViewerHub.workerHandler.post(new Link(7, session, gen, null, text));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ViewerHub.workerHandler.post(new ResponseTask(gen, session, new Pair(code, reason), null));
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            ViewerHub.workerHandler.post(new ResponseTask(gen, session, null, response));
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (kind == 1) {
                ViewerHub.workerHandler.post(new ResponseTask(session, ref, null, 0));
            } else if (kind == 2) {
                new ResultCallback(session, extra, 1).invoke(new NamedFlag("service", false));
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            try (Response r = response) {
                ResponseBody body = r.body();
                if (kind == 1) {
                    byte[] data = r.isSuccessful() && body != null ? body.bytes() : null;
                    ViewerHub.workerHandler.post(new ResponseTask(session, ref, data, r.code()));
                } else if (kind == 2) {
                    JSONObject j = new JSONObject(body != null ? body.string() : "{}");
                    boolean ok = r.isSuccessful() && j.optBoolean("ok");
                    new ResultCallback(session, extra, 1).invoke(new NamedFlag(j.optString("reason", null), ok));
                } else if (kind == 5 && r.isSuccessful()) {
                    String text = body != null ? body.string() : "{}";
                    ViewerHub.workerHandler.post(new Link(9, session, 0, null, text.isEmpty() ? "{}" : text));
                }
            } catch (Exception e) {
                if (kind == 1) ViewerHub.workerHandler.post(new ResponseTask(session, ref, null, 0));
                else if (kind == 2) new ResultCallback(session, extra, 1).invoke(new NamedFlag("service", false));
            }
        }
    }
}
