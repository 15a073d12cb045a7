package cc.raltador.morsehub.viewer;

import static cc.raltador.morsehub.viewer.StandInRule.find;
import static cc.raltador.morsehub.viewer.StandInRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import app.core.MessageItem;
import app.core.NoteBanner;
import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 11's media viewer jobs: MediaActivity as a thread's picture or video opens it (extras rec, part). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityTest {
    /**
     * The address the host's mms comes from, and so the key of the thread the tests read.
     */
    static final String ANN = "5558675309";

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void clearNotes() {
        // NoteBanner.notes is static, so it is cleared before each test, and the Save check sees
        // only this test's notes.
        NoteBanner.notes.clear();
    }

    /** The host sends a picture or video as an mms; returns its item once the thread has it. */
    MessageItem media(String mime, byte[] bytes) throws Exception {
        standIn.host("code", "{}");
        // The bytes go in the "audio" field whatever the mime type, base64-encoded by
        // ThreadActivityTest.b64.
        standIn.host("voice", "{\"addr\":\"" + ANN + "\",\"mime\":\"" + mime + "\",\"audio\":\"" + ThreadActivityTest.b64(bytes) + "\"}");
        standIn.pair();
        // Waits on the parts and not just on the thread, because open reads parts.get(0).
        waitFor("item", () -> StandInRule.thread(ANN) != null && !StandInRule.thread(ANN).items.get(0).parts.isEmpty());
        return StandInRule.thread(ANN).items.get(0);
    }

    /**
     * Returns the controller rather than the activity so the video test can drive the lifecycle,
     * as with pause().
     */
    static ActivityController<MediaActivity> open(MessageItem m) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class)
                .putExtra(MediaActivity.EXTRA_REC, m.itemId).putExtra(MediaActivity.EXTRA_PART, m.parts.get(0).index);
        ActivityController<MediaActivity> c = Robolectric.buildActivity(MediaActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Copies the image matrix before reading it, then returns all nine values so callers can pick
     * Matrix.MTRANS_X.
     */
    static float[] matrix(MediaActivity a) {
        float[] v = new float[9];
        new Matrix(a.image.getImageMatrix()).getValues(v);
        return v;
    }

    /**
     * Builds a finger event with one pointer per row of points, giving each pointer the id equal
     * to its index so that ids stay the same from one event to the next. Every event in a gesture
     * is passed the same down time.
     */
    static MotionEvent touch(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is the current uptime, so the looper advances between moves give the
        // pinch real spacing in time.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pictureZoomsByTapAndPinchPansAndSaves() throws Exception {
        MediaActivity a = open(media("image/png", ThreadActivityTest.png())).get();
        waitFor("shown", () -> a.image.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        assertEquals("Pinch or tap to zoom · Drag to move", a.note.getText().toString());
        // Tap zooms 1, 2, 4, back to 1.
        a.image.performClick();
        assertEquals(2f, a.zoom, 0f);
        a.image.performClick();
        assertEquals(4f, a.zoom, 0f);
        a.image.performClick();
        assertEquals(1f, a.zoom, 0f);
        // Two fingers spread apart zoom in.
        long down = SystemClock.uptimeMillis();
        float cx = a.image.getWidth() / 2f, cy = a.image.getHeight() / 2f;
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{cx - 100, cy}}));
        // POINTER_DOWN, with pointer index 1 shifted into the action, adds the second finger 200
        // px from the first.
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 100, cy}, {cx + 100, cy}}));
        // Each step moves both fingers 30 px further out, so after six steps the gap grows from
        // 200 px to 560 px, with the fingers at cx ± 280, where they are lifted. That is a 2.8
        // times spread; the test asks only for more than 1.5.
        for (int step = 1; step <= 6; step++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][]{{cx - 100 - 30 * step, cy}, {cx + 100 + 30 * step, cy}}));
        }
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 280, cy}, {cx + 280, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{cx - 280, cy}}));
        assertTrue("pinched to " + a.zoom, a.zoom > 1.5f);
        // One finger drags the zoomed picture.
        float x0 = matrix(a)[Matrix.MTRANS_X];
        down = SystemClock.uptimeMillis();
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{cx, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][]{{cx + 30, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{cx + 30, cy}}));
        // A 30 px one-finger drag must change the x translation by more than half a pixel.
        assertNotEquals(x0, matrix(a)[Matrix.MTRANS_X], 0.5f);
        // A slow drag of 3 px, then 2 px, is a drag too: lifting the finger doesn't zoom.
        float dragged = a.zoom;
        down = SystemClock.uptimeMillis();
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{cx, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][]{{cx + 3, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][]{{cx + 5, cy}}));
        a.image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{cx + 5, cy}}));
        assertEquals(dragged, a.zoom, 0f);

        // Save puts it in the public Pictures (Robolectric's media provider takes the row).
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to the first row's URI in the external_primary image collection land in
        // saved, so the check can compare them with the PNG that was sent.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.parse(android.provider.MediaStore.Images.Media.getContentUri("external_primary") + "/1"), saved);
        StandInRule.click(a.getWindow().getDecorView(), "Save");
        assertTrue(NoteBanner.notes.toString(), NoteBanner.notes.contains("Saved to Pictures/MorseHub"));
        assertArrayEquals(ThreadActivityTest.png(), saved.toByteArray());
        StandInRule.click(a.getWindow().getDecorView(), "Open With");
        // Open With starts an intent that carries the actual view intent under EXTRA_INTENT, and
        // that inner intent must keep the part's mime type.
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", view.getType());
        // Back first returns a zoomed picture to fit, then leaves.
        a.onBackPressed();
        assertEquals(1f, a.zoom, 0f);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "notouch-dpad")
    public void keypadZoomsWithOkAndPansWithArrows() throws Exception {
        // A keypad phone is never in touch mode.
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
        MediaActivity a = open(media("image/png", ThreadActivityTest.png())).get();
        waitFor("shown", () -> a.image.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        // Before any zoom the note shows only the OK hint; after zooming it grows to the three
        // hints checked below.
        assertEquals("OK zooms", a.note.getText().toString());
        assertTrue(a.image.hasFocus());
        PairingHomeTest.key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2f, a.zoom, 0f);
        // (A narrow note wraps at its dots and keeps the words between them together.)
        assertEquals("OK zooms · Arrows move · Down at the edge leaves",
                a.note.getText().toString().replace("\n", " · ").replace('\u00a0', ' '));
        float x0 = matrix(a)[Matrix.MTRANS_X];
        PairingHomeTest.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(x0, matrix(a)[Matrix.MTRANS_X], 0.5f);
        // No Back button on a keypad phone: the Back key resets, then leaves.
        assertNull(find(a.getWindow().getDecorView(), "Back"));
        a.onBackPressed();
        assertEquals(1f, a.zoom, 0f);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoPlaysAndPauses() throws Exception {
        // Every data source reports a 4000 ms duration with no preparation delay, which gives the
        // 0:04 in the note.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The duration comes from the provider set above, whatever these bytes hold.
        ActivityController<MediaActivity> c = open(media("video/mp4", "....ftypisomvideo".getBytes()));
        MediaActivity a = c.get();
        assertEquals("Loading Video", a.note.getText().toString());
        // The system makes the video's surface.
        SurfaceView surface = PairingHomeTest.first(a.getWindow().getDecorView(), SurfaceView.class);
        // Calls each registered callback's surfaceCreated by hand, since the fake holder never
        // creates a surface of its own.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        waitFor("playing", () -> a.player != null && a.player.isPlaying());
        // Advancing 1100 ms puts playback just past 1 s of 4 s, hence "0:01 / 0:04".
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("0:01 / 0:04", a.note.getText().toString());
        surface.performClick();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(a.player.isPlaying());
        assertTrue(a.note.getText().toString(), a.note.getText().toString().endsWith(" · Paused"));
        // Played on to its end: "Ended" stays.
        surface.performClick();
        // The 4000 ms advance is more than the roughly 3 s left in the clip, so playback reaches
        // its end.
        ShadowLooper.idleMainLooper(4000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Ended", a.note.getText().toString());
        // The activity is paused before Back is clicked, so leaving is checked from the paused
        // state.
        c.pause();
        StandInRule.click(a.getWindow().getDecorView(), "Back");
        assertTrue(a.isFinishing());
    }
}
