package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11's New Text jobs: ComposeActivity as Home's menu or a digit key opens it. */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    void host() throws Exception {
        standIn.host("code", "{}");
        standIn.host("contacts", "{\"items\":[{\"addr\":\"5558675309\",\"name\":\"Ann Lee\"},"
                + "{\"addr\":\"2125550100\",\"name\":\"Bob Stone\"},{\"addr\":\"3125550199\",\"name\":\"Bo Diaz\"}]}");
        standIn.host("text", "{\"addr\":\"5558675309\",\"body\":\"hi\"}");
        standIn.pair();
        waitFor("contacts", () -> store().contacts.size() == 3 && StandInRule.thread("5558675309") != null);
    }

    static app.core.AppState store() {
        return app.core.ViewerHub.getStore();
    }

    static ComposeActivity open(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtras(extras);
        ComposeActivity a = Robolectric.buildActivity(ComposeActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static EditText field(ComposeActivity a) {
        return PairingHomeTest.first(a.getWindow().getDecorView(), EditText.class);
    }

    static ListView list(ComposeActivity a) {
        return PairingHomeTest.first(a.getWindow().getDecorView(), ListView.class);
    }

    /** The titles and subtitles the list's rows show, as laid out on the screen (avatars left out). */
    static List<String> rows(ComposeActivity a) {
        ShadowLooper.idleMainLooper();
        List<String> out = new ArrayList<>();
        for (String t : StandInRule.texts(list(a))) if (!t.matches("[A-Z]{1,2}|#")) out.add(t);
        return out;
    }

    static void type(ComposeActivity a, String text) {
        field(a).setText(text);
        ShadowLooper.idleMainLooper();
    }

    static Intent next() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void typingFiltersThreadsAndContactsAndPickingOpensTheThread() throws Exception {
        host();
        ComposeActivity a = open(new Intent());
        // Nothing typed: the threads only, no count row.
        assertEquals(List.of("Ann Lee", "555-867-5309"), rows(a));
        type(a, "bo");
        assertEquals(List.of("2 Matches", "Bo Diaz", "312-555-0199", "Bob Stone", "212-555-0100"), rows(a));
        // A short number goes last, after its matches; a full new one first.
        type(a, "212");
        assertEquals(List.of("1 Match", "Bob Stone", "212-555-0100", "Text 212", "New Number"), rows(a));
        type(a, "415 555 0123");
        assertEquals(List.of("Text 415-555-0123", "New Number", "No Matches"), rows(a));
        // The keyboard's action opens the first row that is not the count.
        field(a).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        Intent thread = next();
        assertEquals(ThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("4155550123", thread.getStringExtra("key"));
        assertTrue(a.isFinishing());

        ComposeActivity b = open(new Intent());
        type(b, "ann");
        ListView list = list(b);
        list.performItemClick(null, 1, 0);
        thread = next();
        assertEquals("5558675309", thread.getStringExtra("key"));
        assertEquals("5558675309", thread.getStringExtra("addr"));
        assertTrue(b.isFinishing());
    }

    @Test
    @Config(qualifiers = "notouch-dpad")
    public void keypadDigitsBackAndTheOpeningKey() throws Exception {
        host();
        // Home opens New Text on a digit key with that digit and the key's down time.
        long down = SystemClock.uptimeMillis();
        ComposeActivity a = open(new Intent().putExtra("first", "5").putExtra("downTime", down));
        assertEquals("5", field(a).getText().toString());
        // The rest of that press (repeat and release) is swallowed, not typed again.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(down, down + 400, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 1)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(down, down + 500, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5, 0)));
        assertEquals("5", field(a).getText().toString());
        // Later digit keys type into the field, once each.
        for (int code : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_8}) {
            long t = SystemClock.uptimeMillis();
            a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
        }
        assertEquals("558", field(a).getText().toString());
        assertTrue(rows(a).contains("Text 558"));
        // Back first clears the field, then leaves.
        a.onBackPressed();
        assertEquals("", field(a).getText().toString());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
