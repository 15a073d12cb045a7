/*
 * Holds one snapshot of app state as public final fields, so any change means building a new
 * instance through the full constructor. The no-argument constructor passes a fixed set of
 * defaults to that constructor. The full constructor null-checks seven reference arguments and
 * then stores every argument as given, without copying lists or maps. Two parameters behave
 * differently from the fields: the leading boolean is dropped, and nothing stops threads or items
 * from being null.
 */
package app.core;

import app.core.Account;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Map;

public final class AppState {
    /**
     * Not null-checked, so this is null when the full constructor gets null; the no-argument
     * constructor uses an empty list.
     */
    public final List<Conversation> threads;
    /**
     * Never null, since the constructor checks it; the no-argument constructor uses "off".
     */
    public final String connection;
    public final boolean live;
    public final boolean hostOnline;
    public final long lastSeen;
    /**
     * Defaults to -1, not 0, under the no-argument constructor, so a negative value here is the
     * default rather than a count.
     */
    public final int unread;
    public final boolean waitingForKey;
    public final int lockedCount;
    public final String statusLine;
    public final Banner banner;
    public final String phoneNotice;
    public final String lastError;
    /**
     * Typed as Object, so readers must cast it; the default is null.
     */
    public final Object voiceState;
    public final boolean phoneOnline;
    public final boolean callsEnabled;
    public final String pendingAction;
    public final HostCall call;
    public final boolean online;
    /**
     * Never null: the constructor checks it, and the default is an empty map. The same holds for
     * blobStates and contacts.
     */
    public final Map<String, String> drafts;
    public final boolean syncing;
    public final String openThread;
    public final Map<String, String> blobStates;
    public final boolean loading;
    public final Map<String, String> contacts;
    public final Offer updateOffer;
    public final ScheduleSnapshot pickup;
    public final RingRow pickupRing;
    public final HeaderState health;
    public final VoiceConfig alerts;
    public final String movingText;
    public final boolean headerFullTitle;
    public final boolean networkLost;
    public final String fixNeeded;
    public final String switchText;
    public final boolean keystoreInvalid;
    /**
     * Never null, because it is checked; defaults to an empty list.
     */
    public final List<CallLogEntry> callLog;
    /**
     * A raw Map with no type arguments, so keys and values need casts when read; never null, and
     * empty by default.
     */
    public final Map callCards;
    /**
     * Never null; the default is TranscriptionState.DEFAULT rather than null.
     */
    public final TranscriptionState voiceTr;
    // "removed" or "deleted" when the relay dropped this device or the account.
    public final String unpairReason;
    public final Account plan;
    // The store is full, so new records are not saved.
    public final boolean storageFull;
    // Every item of every thread, for screens that look one up by id.
    public final List<MessageItem> items;

    /**
     * Defaults: connection "off", lastSeen 0, unread -1, lockedCount 0, all booleans false, empty lists
     * and maps, voiceTr TranscriptionState.DEFAULT. Every other reference is null.
     */
    public AppState() {
        // Arguments follow the full constructor's parameter order. The leading false fills the
        // dropped first parameter, and -1 lands in unread, so inserting a parameter means updating
        // this call in the same position.
        this(false, CollectionsKt.emptyList(), "off", false, false, 0L, -1, false, 0, null, null, null, null, null, false, false,
                null, null, false, MapsKt.emptyMap(), false, null, MapsKt.emptyMap(), false, MapsKt.emptyMap(), null,
                null, null, null, null, null, false, false, null, null, false, CollectionsKt.emptyList(), MapsKt.emptyMap(),
                TranscriptionState.DEFAULT, null, null, false, CollectionsKt.emptyList());
    }

    /**
     * The first parameter is never stored. Only connection, drafts, blobStates, contacts, callLog, callCards
     * and voiceTr are checked for null. Threads and every other reference may be null.
     */
    public AppState(boolean ignored, List<Conversation> threads, String connection, boolean live, boolean hostOnline, long lastSeen,
            int unread, boolean waitingForKey, int lockedCount, String statusLine, Banner banner, String phoneNotice,
            String lastError, Object voiceState, boolean phoneOnline, boolean callsEnabled, String pendingAction,
            HostCall call, boolean online, Map<String, String> drafts, boolean syncing, String openThread, Map<String, String> blobStates,
            boolean loading, Map<String, String> contacts, Offer updateOffer, ScheduleSnapshot pickup, RingRow pickupRing,
            HeaderState health, VoiceConfig alerts, String movingText, boolean headerFullTitle, boolean networkLost,
            String fixNeeded, String switchText, boolean keystoreInvalid, List<CallLogEntry> callLog, Map callCards,
            TranscriptionState voiceTr, String unpairReason, Account plan, boolean storageFull, List<MessageItem> items) {
        // Each check throws before any field is assigned, so a null in these seven arguments stops
        // construction outright.
        Intrinsics.checkNotNullParameter(connection, "connection");
        Intrinsics.checkNotNullParameter(drafts, "drafts");
        Intrinsics.checkNotNullParameter(blobStates, "blobStates");
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        Intrinsics.checkNotNullParameter(callLog, "callLog");
        Intrinsics.checkNotNullParameter(callCards, "callCards");
        Intrinsics.checkNotNullParameter(voiceTr, "voiceTr");
        // Fields are assigned in parameter order. A new field needs a new parameter, a matching
        // value in the no-argument constructor's call, and an assignment here.
        this.threads = threads;
        this.connection = connection;
        this.live = live;
        this.hostOnline = hostOnline;
        this.lastSeen = lastSeen;
        this.unread = unread;
        this.waitingForKey = waitingForKey;
        this.lockedCount = lockedCount;
        this.statusLine = statusLine;
        this.banner = banner;
        this.phoneNotice = phoneNotice;
        this.lastError = lastError;
        this.voiceState = voiceState;
        this.phoneOnline = phoneOnline;
        this.callsEnabled = callsEnabled;
        this.pendingAction = pendingAction;
        this.call = call;
        this.online = online;
        this.drafts = drafts;
        this.syncing = syncing;
        this.openThread = openThread;
        this.blobStates = blobStates;
        this.loading = loading;
        this.contacts = contacts;
        this.updateOffer = updateOffer;
        this.pickup = pickup;
        this.pickupRing = pickupRing;
        this.health = health;
        this.alerts = alerts;
        this.movingText = movingText;
        this.headerFullTitle = headerFullTitle;
        this.networkLost = networkLost;
        this.fixNeeded = fixNeeded;
        this.switchText = switchText;
        this.keystoreInvalid = keystoreInvalid;
        this.callLog = callLog;
        this.callCards = callCards;
        this.voiceTr = voiceTr;
        this.unpairReason = unpairReason;
        this.plan = plan;
        this.storageFull = storageFull;
        this.items = items;
    }
}
