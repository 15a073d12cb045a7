package app.core;

import app.core.Account;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot of screen state. Every field is final, so a change means building a new
 * instance.
 */
public final class AppState {
    public final List<Conversation> messages;
    public final String connection;
    public final boolean paired;
    public final boolean hostOnline;
    public final long lastSeen;
    public final int unread;
    public final boolean hasKey;
    public final int pendingCount;
    public final String phoneStatus;
    public final Banner hostInfo;
    public final String hostName;
    public final String lastError;
    public final Object voiceState;
    public final boolean busy;
    public final boolean active;
    public final String deviceId;
    public final HostCall keyState;
    public final boolean online;
    public final Map<String, String> drafts;
    public final boolean syncing;
    public final String openThread;
    public final Map<String, String> loaded;
    public final boolean loading;
    public final Map<String, String> contacts;
    public final Offer callState;
    public final ScheduleSnapshot notice;
    public final RingRow ringTone;
    public final HeaderState header;
    public final VoiceConfig alerts;
    public final String headerTitle;
    public final boolean headerFullTitle;
    public final boolean muted;
    public final String statusText;
    public final String detailText;
    public final boolean showPairing;
    public final List<CallLogEntry> callLog;
    public final Map callCards;
    public final TranscriptionState voiceTr;
    // "removed" or "deleted" when the relay dropped this device or the account.
    public final String unpairReason;
    public final Account plan;
    // The store is full, so new records are not saved.
    public final boolean waiting;
    // Every item of every thread, for screens that look one up by id.
    public final List<MessageItem> items;

    /**
     * Defaults: connection "off", lastSeen 0, unread -1, pendingCount 0, all booleans false, empty lists
     * and maps, voiceTr TranscriptionState.DEFAULT. Every other reference is null.
     */
    public AppState() {
        this(false, CollectionsKt.emptyList(), "off", false, false, 0L, -1, false, 0, null, null, null, null, null, false, false,
                null, null, false, MapsKt.emptyMap(), false, null, MapsKt.emptyMap(), false, MapsKt.emptyMap(), null,
                null, null, null, null, null, false, false, null, null, false, CollectionsKt.emptyList(), MapsKt.emptyMap(),
                TranscriptionState.DEFAULT, null, null, false, CollectionsKt.emptyList());
    }

    /**
     * The first parameter is never stored. Only connection, drafts, loaded, contacts, callLog, callCards
     * and voiceTr are checked for null. Messages and every other reference may be null.
     */
    public AppState(boolean ignored, List<Conversation> messages, String connection, boolean paired, boolean hostOnline, long lastSeen,
            int unread, boolean hasKey, int pendingCount, String phoneStatus, Banner hostInfo, String hostName,
            String lastError, Object voiceState, boolean busy, boolean active, String deviceId,
            HostCall keyState, boolean online, Map<String, String> drafts, boolean syncing, String openThread, Map<String, String> loaded,
            boolean loading, Map<String, String> contacts, Offer callState, ScheduleSnapshot notice, RingRow ringTone,
            HeaderState header, VoiceConfig alerts, String headerTitle, boolean headerFullTitle, boolean muted,
            String statusText, String detailText, boolean showPairing, List<CallLogEntry> callLog, Map callCards,
            TranscriptionState voiceTr, String unpairReason, Account plan, boolean waiting, List<MessageItem> items) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        Intrinsics.checkNotNullParameter(drafts, "drafts");
        Intrinsics.checkNotNullParameter(loaded, "loaded");
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        Intrinsics.checkNotNullParameter(callLog, "callLog");
        Intrinsics.checkNotNullParameter(callCards, "callCards");
        Intrinsics.checkNotNullParameter(voiceTr, "voiceTr");
        this.messages = messages;
        this.connection = connection;
        this.paired = paired;
        this.hostOnline = hostOnline;
        this.lastSeen = lastSeen;
        this.unread = unread;
        this.hasKey = hasKey;
        this.pendingCount = pendingCount;
        this.phoneStatus = phoneStatus;
        this.hostInfo = hostInfo;
        this.hostName = hostName;
        this.lastError = lastError;
        this.voiceState = voiceState;
        this.busy = busy;
        this.active = active;
        this.deviceId = deviceId;
        this.keyState = keyState;
        this.online = online;
        this.drafts = drafts;
        this.syncing = syncing;
        this.openThread = openThread;
        this.loaded = loaded;
        this.loading = loading;
        this.contacts = contacts;
        this.callState = callState;
        this.notice = notice;
        this.ringTone = ringTone;
        this.header = header;
        this.alerts = alerts;
        this.headerTitle = headerTitle;
        this.headerFullTitle = headerFullTitle;
        this.muted = muted;
        this.statusText = statusText;
        this.detailText = detailText;
        this.showPairing = showPairing;
        this.callLog = callLog;
        this.callCards = callCards;
        this.voiceTr = voiceTr;
        this.unpairReason = unpairReason;
        this.plan = plan;
        this.waiting = waiting;
        this.items = items;
    }
}
