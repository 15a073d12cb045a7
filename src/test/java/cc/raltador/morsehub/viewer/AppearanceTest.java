package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // A dark system: auto follows it, light is forced.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(DARK_CANVAS, open("auto"));
        assertEquals(LIGHT_CANVAS, open("light"));
        // An unknown saved value counts as auto.
        assertEquals(DARK_CANVAS, open("sepia"));
    }
}
