/*
 * Drives a TimeInputView hosted in a bare Robolectric activity and checks both the shown text and
 * the minutes the field reports. One test types on the keypad, uses `*` and the D-pad, and covers
 * the end field's midnight value of 1440. The other taps the field, works the picker dialog's
 * buttons and applies it with the positive button. Each test records every reported minutes value
 * in `changes`, so the asserts show both when the field reports and what it reports.
 */
package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import app.core.TimeInputView;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The schedule's time fields: keypad digits, `*` for AM/PM, D-pad quarter-hour steps, the picker. */
@RunWith(RobolectricTestRunner.class)
public class TimeInputViewTest {
    /**
     * Gets one entry per callback, in order, and is never cleared, so it holds the values from
     * every field a test builds.
     */
    final List<Integer> changes = new ArrayList<>();
    Activity a;

    /**
     * Each call builds a new activity and stores it in `a`, so press always sends keys to the most
     * recently built field's activity.
     */
    TimeInputView field(boolean end, int minutes) {
        a = Robolectric.buildActivity(Activity.class).setup().get();
        TimeInputView v = new TimeInputView(a, end, minutes, m -> { changes.add((Integer) m); return Unit.INSTANCE; });
        LinearLayout root = new LinearLayout(a);
        root.addView(v);
        a.setContentView(root);
        // A keypad press leaves touch mode, as the first key on a keypad phone does.
        v.requestFocusFromTouch();
        // Lets the posted focus and layout work run before the first key is sent.
        ShadowLooper.idleMainLooper();
        return v;
    }

    /**
     * Returns whether the activity consumed the key; a false result means the field let it pass.
     */
    boolean press(int key) {
        return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    @Config(qualifiers = "notouch-12key-dpad")
    public void keypadDigitsStarAndDpadSetTheTime() {
        TimeInputView start = field(false, 9 * 60);
        assertEquals("9:00 AM", start.getText().toString());
        press(KeyEvent.KEYCODE_1);
        assertEquals("1:__", start.getText().toString());
        press(KeyEvent.KEYCODE_7);
        press(KeyEvent.KEYCODE_4);
        assertEquals("1:74", start.getText().toString());
        press(KeyEvent.KEYCODE_5);
        // With four digits typed, the text regroups as HH:MM; with one or three digits it shows H:
        // followed by what has been typed.
        assertEquals("17:45", start.getText().toString());
        // 1 is 1 AM (the morning, as 9 AM was), 17 is 5 PM, 174 is no time, 1745 is 5:45 PM.
        assertEquals(List.of(60, 17 * 60, 17 * 60 + 45), changes);
        // The description names the field Start because `end` is false, and it adds "editing"
        // while digits are being typed.
        assertEquals("Start 5:45 PM, editing", start.getContentDescription());
        // OK leaves typing; `*` switches to AM.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("5:45 PM", start.getText().toString());
        press(KeyEvent.KEYCODE_STAR);
        assertEquals("5:45 AM", start.getText().toString());
        // D-pad steps to quarter hours only while typing; otherwise it moves focus and keeps the time.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        // The refused key left the value at 5 * 60 + 45 = 345.
        assertEquals(5 * 60 + 45, start.getMinutes());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_UP);
        // In typing mode UP adds one quarter hour: 345 + 15 = 360, 6:00 AM.
        assertEquals("6:00 AM", start.getText().toString());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two DOWN steps from 360 give 345, then 330.
        assertEquals(5 * 60 + 30, start.getMinutes());
        // A typed hour keeps the half of the day: 8 in the morning is 8 AM.
        press(KeyEvent.KEYCODE_8);
        assertEquals(8 * 60, start.getMinutes());
        press(KeyEvent.KEYCODE_BACK);
        // BACK leaves typing mode.
        assertFalse(start.getEditing());

        // The end field stores midnight as 1440 and steps no further.
        TimeInputView end = field(true, 12 * 60);
        // `*` moves 12:00 PM (720) to the other half of the day: 720 + 720 = 1440, which is shown
        // as 12:00 AM.
        press(KeyEvent.KEYCODE_STAR);
        assertEquals(1440, end.getMinutes());
        assertEquals("12:00 AM", end.getText().toString());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(1440, end.getMinutes());
        press(KeyEvent.KEYCODE_0);
        assertEquals(1440, end.getMinutes());
    }

    @Test
    public void aTapOpensThePickerAndSetApplies() {
        // 13 * 60 + 30 = 810 opens the picker at hour 1, PM.
        TimeInputView start = field(false, 13 * 60 + 30);
        start.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        assertEquals("1", ((android.widget.TextView) root.findViewWithTag("Hour")).getText().toString());
        assertEquals("PM", ((android.widget.TextView) root.findViewWithTag("AM PM")).getText().toString());
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, "Hour Up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The picker's arrow buttons are found by content description and its values by tag; Hour
        // Up moves 1 to 2, and AM PM Down turns PM into AM.
        out.get(0).performClick();
        out.clear();
        root.findViewsWithText(out, "AM PM Down", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        out.get(0).performClick();
        assertEquals("2", ((android.widget.TextView) root.findViewWithTag("Hour")).getText().toString());
        assertEquals("AM", ((android.widget.TextView) root.findViewWithTag("AM PM")).getText().toString());
        // Only the positive button applies the value: `changes` holds the single value 2 * 60 + 30
        // = 150, so the picker steps themselves report nothing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2 * 60 + 30, start.getMinutes());
        assertEquals(List.of(2 * 60 + 30), changes);
        assertEquals("2:30 AM", start.getText().toString());
    }
}
