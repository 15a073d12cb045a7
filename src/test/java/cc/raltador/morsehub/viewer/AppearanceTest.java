package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import app.core.Appearance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The appearance setting (viewer_ui/appearance) colours a real screen: the pairing screen, which
 * opens before any pairing, through BaseActivity.attachBaseContext and ViewFactory.getColorScheme.
 */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    static final int LIGHT_CANVAS = 0xFFF2F2F7, DARK_CANVAS = 0xFF000000;

    static void choose(String mode) {
        RuntimeEnvironment.getApplication().getSharedPreferences("viewer_ui", 0).edit().putString("appearance", mode).commit();
    }

    /** The canvas the screen paints, the colour of its system bars, and its night bits agree. */
    static int canvasOf(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        int canvas = ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
        assertEquals(canvas, a.getWindow().getStatusBarColor());
        boolean night = (a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        assertEquals(night ? DARK_CANVAS : LIGHT_CANVAS, canvas);
        return canvas;
    }

    static int open(String mode) {
        choose(mode);
        return canvasOf(Robolectric.buildActivity(PairActivity.class).setup().get());
    }

    @Test
    public void appearanceChoiceColoursTheScreen() {
        // A light system: dark is forced, auto and light stay light.
        assertEquals(DARK_CANVAS, open("dark"));
        assertEquals(LIGHT_CANVAS, open("light"));
        assertEquals(LIGHT_CANVAS, open("auto"));
        // A dark system: auto follows it, light is forced.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(DARK_CANVAS, open("auto"));
        assertEquals(LIGHT_CANVAS, open("light"));
        // An unknown saved value counts as auto.
        assertEquals(DARK_CANVAS, open("sepia"));

        // A choice made while the screen is in the background recreates it on resume.
        choose("light");
        ActivityController<PairActivity> c = Robolectric.buildActivity(PairActivity.class).setup();
        PairActivity before = c.get();
        c.pause();
        choose("dark");
        Appearance.uiVersion++;
        c.resume();
        ShadowLooper.idleMainLooper();
        assertTrue(before.isDestroyed());
        assertNotSame(before, c.get());
        assertEquals(DARK_CANVAS, canvasOf(c.get()));
    }
}
