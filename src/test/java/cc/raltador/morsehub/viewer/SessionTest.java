/*
 * Drives a paired session end to end through the StandInRule: host() feeds in what the phone
 * writes, pair() connects the viewer, and waitFor polls until the store's threads, the relay's
 * records or the hellos show the expected result. The tests cover backlog against live texts,
 * contact names and alerts, deleting a whole conversation from the thread screen, and reconnecting
 * after the relay drops the socket, including where the hello's since value lands. dropAndWait,
 * openThread and choose bundle steps the tests repeat, and first searches a view tree depth-first
 * for a Switch.
 */
package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.click;
import static cc.raltador.morsehub.viewer.StandInRule.fromWorker;
import static cc.raltador.morsehub.viewer.StandInRule.texts;
import static cc.raltador.morsehub.viewer.StandInRule.thread;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import app.core.CallNotifier;
import app.core.SecureRecordStore;
import app.core.SyncRecord;
import app.core.SyncSession;
import app.core.ViewerHub;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The session's jobs (issue 6) against the stand-in relay and host phone, in-process. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Threads are keyed by these bare digits: the tests also write the number as "+1 555 867 5309"
     * and "(555) 867-5309" and still expect to find it under this key and in contacts.
     */
    static final String ANN = "5558675309";

    @Rule
    public final StandInRule rule = new StandInRule();

    @Test
    public void hostTextsBecomeThreadsAndContacts() throws Exception {
        // A text the phone had before this viewer paired is history: a thread, but no alert.
        rule.host("code", "{}");
        // Hosted before pair(), so the text reaches the viewer as backlog; shownKeys staying empty
        // below shows that backlog makes a thread but no alert.
        rule.host("text", "{\"addr\":\"+1 555 867 5309\",\"body\":\"old text\"}");
        rule.pair();
        waitFor("backlog thread", () -> thread(ANN) != null);
        assertTrue(CallNotifier.shownKeys.isEmpty());

        AtomicInteger renders = new AtomicInteger();
        // The lambda returns Unit.INSTANCE to fit the hub's Kotlin listeners; counting its calls
        // shows that store changes reach what screens registered.
        ViewerHub.listeners.add(() -> {
            renders.incrementAndGet();
            return Unit.INSTANCE;
        });
        // The contact arrives before the live text, so the thread takes the name, even though the
        // contact's address is written in another format.
        rule.host("contacts", "{\"items\":[{\"addr\":\"(555) 867-5309\",\"name\":\"Ann\"}]}");
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"hi there\"}");
        waitFor("live text", () -> thread(ANN).items.size() == 2 && "Ann".equals(thread(ANN).name));
        assertEquals("Ann", ViewerHub.getStore().contacts.get(ANN));
        // Both texts count as unread, the backlog one and the live one, though only the live one
        // raised an alert.
        assertEquals(2, thread(ANN).unread);
        assertEquals("hi there", thread(ANN).items.get(1).body);
        waitFor("text alert", () -> CallNotifier.shownKeys.contains(ANN));
        assertTrue("screens' listeners ran", renders.get() > 0);
    }

    @Test
    public void deletingAConversationSendsDelAndDropsIt() throws Exception {
        rule.host("code", "{}");
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"first\"}");
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"second\"}");
        rule.pair();
        waitFor("thread", () -> thread(ANN) != null && thread(ANN).items.size() == 2);
        ThreadActivity a = openThread();
        View screen = a.getWindow().getDecorView();
        waitFor("texts shown", () -> texts(screen).contains("first") && texts(screen).contains("second"));

        // The whole conversation: a "del" for the thread; a later text starts it afresh.
        choose(a, "second", "Delete Whole Conversation");
        // Both the store and the already open screen must lose the thread; the screen is checked
        // by the texts it shows.
        waitFor("thread gone", () -> thread(ANN) == null && !texts(screen).contains("first") && !texts(screen).contains("second"));
        // Exactly one "del" record reaches the relay, and its inner "thread" field names the
        // conversation key.
        waitFor("thread del at relay", () -> rule.records("del").size() == 1);
        assertEquals(ANN, rule.records("del").get(0).getJSONObject("inner").getString("thread"));
        // A text after the deletion starts a thread with one item, so none of the deleted items
        // come back.
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"third\"}");
        waitFor("new text", () -> thread(ANN) != null && thread(ANN).items.size() == 1 && "third".equals(thread(ANN).items.get(0).body));
    }

    @Test
    public void droppedSocketReconnectsAndResumesFromSince() throws Exception {
        SyncSession s = rule.pair();
        SecureRecordStore store = SecureRecordStore.Companion.get(RuntimeEnvironment.getApplication());
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"before\"}");
        waitFor("before", () -> thread(ANN) != null);
        // The stored resume point has to be past zero once a record was taken, or the check on the
        // next hello would prove nothing.
        long since = store.getLong("since", 0L);
        assertTrue(since > 0);

        // Dropped: what the phone wrote meanwhile comes after the reconnect, and nothing twice.
        dropAndWait(s);
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"while down\"}");
        waitFor("reconnected", () -> rule.hellos.size() == 2 && thread(ANN).items.size() == 2);
        // The second hello carries the same since as before the drop, and the thread holds exactly
        // two items, so the text written while down arrives once and nothing earlier repeats.
        assertEquals(since, rule.hellos.get(1).getLong("since"));
        assertEquals("while down", thread(ANN).items.get(1).body);

        // A send the phone has not taken: the hello goes back to just before it, so the state the
        // phone gave it while this viewer was away still arrives.
        rule.host("phone", "{\"online\":false}");
        StandInRule.onWorker(() -> s.sendMessage(Collections.singletonList(ANN), "held", null));
        waitFor("send at relay", () -> rule.records("send").size() == 1);
        JSONObject send = rule.records("send").get(0);
        rule.host("text", "{\"addr\":\"5558675309\",\"body\":\"after the send\"}");
        // Waits until the stored since has moved past the send's seq, so the rewind checked below
        // comes from the pending send and not from a stale value. Example: with the send at seq
        // 42, since moves above 42, yet the next hello asks from 41.
        waitFor("since past the send", () -> store.getLong("since", 0L) > send.getLong("seq"));
        dropAndWait(s);
        rule.host("phone", "{\"online\":true}");
        waitFor("reconnected again", () -> rule.hellos.size() == 3 && "open".equals(ViewerHub.getStore().connection));
        assertEquals(send.getLong("seq") - 1, rule.hellos.get(2).getLong("since"));
        // fromWorker reads the records on the session's worker; state 1 is the send taken by the
        // phone once it is back online.
        waitFor("taken by the phone", () -> fromWorker(() -> ((SyncRecord) s.records.get(send.getString("id"))).state == 1));
    }

    /** The relay drops the socket; returns once the session has seen it and not yet reconnected. */
    void dropAndWait(SyncSession s) throws Exception {
        rule.dropSockets();
        // The socket field is read on the worker, so the test returns only after the session
        // itself has seen the drop.
        waitFor("drop seen", () -> fromWorker(() -> s.socket == null));
    }

    ThreadActivity openThread() {
        // Opens the thread screen directly, with both key and addr set to the test number, instead
        // of going through the home list.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("key", ANN).putExtra("addr", ANN);
        return Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
    }

    /** Taps the item showing body, then Delete, then choice in the dialog that follows. */
    static void choose(ThreadActivity a, String body, String choice) {
        int pos = -1;
        // If several items show the same body, the last one is the one tapped.
        for (int i = 0; i < a.items.size(); i++) if (a.items.get(i).body.equals(body)) pos = i;
        assertTrue(body + " listed", pos >= 0);
        // A click with no view, only a position, is enough to raise the item's dialog; the looper
        // is idled so that dialog shows before the clicks below.
        a.list.performItemClick(null, pos, 0);
        ShadowLooper.idleMainLooper();
        // Two dialogs in turn: the item's menu holding Delete, then the dialog with the delete
        // choices; each click takes whichever dialog was shown last.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
    }

    /**
     * Depth-first and in child order: returns v if it is a Switch, else the first Switch under its
     * earliest child that has one, and null if there is none.
     */
    static Switch first(View v) {
        if (v instanceof Switch) return (Switch) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Switch s = first(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
