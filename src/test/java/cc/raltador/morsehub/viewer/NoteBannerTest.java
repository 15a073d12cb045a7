package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import app.core.NoteBanner;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A note shows as a banner on the resumed screen (here the pairing screen) and hides 4 s later. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class NoteBannerTest {
    static int notes(ViewGroup content) {
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) if ("note".equals(content.getChildAt(i).getTag())) n++;
        return n;
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    @Test
    public void noteShowsOnTheScreenAndHidesAfterItsDelay() throws Exception {
        ActivityController<PairActivity> c = Robolectric.buildActivity(PairActivity.class).setup();
        PairActivity a = c.get();
        ViewGroup content = a.findViewById(android.R.id.content);

        NoteBanner.post(a, "Code copied");
        ViewGroup note = content.findViewWithTag("note");
        TextView text = (TextView) note.getChildAt(note.getChildCount() - 1);
        assertEquals("Code copied", text.getText().toString());
        assertEquals("a plain note has no warning icon", 1, note.getChildCount());
        // 6 dp from the top at density 2.
        assertEquals(12, ((ViewGroup.MarginLayoutParams) note.getLayoutParams()).topMargin);
        idle(3999);
        assertEquals(1, notes(content));
        idle(1);
        assertEquals(0, notes(content));

        // From another thread: shown on the main looper; a warning (by its first line) gets the icon.
        Thread t = new Thread(() -> NoteBanner.post(a, "Couldn't pair\nTry again"));
        t.start();
        t.join();
        idle(0);
        note = content.findViewWithTag("note");
        assertTrue(note.getChildAt(0) instanceof ImageView);
        // A newer note replaces it and starts its own 4 s.
        idle(3000);
        NoteBanner.post(a, "Paired");
        assertEquals(1, notes(content));
        idle(3000);
        assertEquals("Paired", content.findViewWithTag("note").getContentDescription());
        idle(1000);
        assertEquals(0, notes(content));

        // Leaving the screen takes its note away; with no screen, a note falls back to a toast.
        NoteBanner.post(a, "Sent");
        c.pause();
        assertEquals(0, notes(content));
        NoteBanner.post(a, "Saved");
        assertEquals(0, notes(content));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
