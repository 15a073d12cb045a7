/*
 * Checks that DialogBuilder shows either a platform AlertDialog or, once the build's manufacturer
 * is set as in the second test, an overlay added straight into the activity's window. Both forms
 * report clicks through the same record listener into picks, so each assertion on picks sees every
 * earlier click of that test, in order. The appearance helper builds a three-item single-choice
 * list with a Cancel button. Each test uses it twice, first with item 1 checked (the list stays
 * open after a pick) and then with checkedItem set to -1 (a pick closes it). Rows are found by the
 * tags choice0 to choice2 and read through their content descriptions.
 */
package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.core.DialogBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** DialogBuilder's two forms: the platform AlertDialog, and the in-window overlay of Light Phones. */
@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {
    /**
     * Gets each click's which value; JUnit makes a new instance for each test, so the list starts
     * empty in every test.
     */
    final List<Integer> picks = new ArrayList<>();
    final DialogInterface.OnClickListener record = (d, which) -> picks.add(which);

    /**
     * findViewsWithText matches any view whose text contains the search text, so the loop keeps
     * only an exact match; without it, looking for "Delete" could return the "Delete Thread?"
     * title. Returns null when nothing matches exactly.
     */
    static View withText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /**
     * Checking item 1 is what gives the "Light" row the ", selected" description that the first
     * test reads.
     */
    DialogBuilder appearance(Activity a) {
        DialogBuilder d = new DialogBuilder(a);
        d.title = "Appearance";
        d.setItems(new CharSequence[]{"Automatic", "Light", "Dark"}, record);
        d.checkedItem = 1;
        d.setNegativeButton("Cancel", null);
        return d;
    }

    @Test
    public void platformDialogShowsItsPartsAndCallsTheChosenListener() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        appearance(a).show();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        // The title view has no id of the app's own, so it is looked up by the platform's
        // alertTitle id.
        int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
        assertEquals("Appearance", ((TextView) d.findViewById(titleId)).getText().toString());
        assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Automatic", root.findViewWithTag("choice0").getContentDescription());
        assertEquals("Light, selected", root.findViewWithTag("choice1").getContentDescription());
        // With a checked item the list stays open, so the choice can change.
        root.findViewWithTag("choice2").performClick();
        assertEquals(List.of(2), picks);
        assertTrue(d.isShowing());
        // The looper is idled so that any work posted by the dismissal has run before isShowing is
        // read.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());

        // With no checked item a pick closes the list.
        DialogBuilder menu = appearance(a);
        menu.checkedItem = -1;
        menu.show();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getWindow().getDecorView().findViewWithTag("choice0").performClick();
        // The 2 comes from the first dialog's pick, so picks now holds both clicks.
        assertEquals(List.of(2, 0), picks);
        assertFalse(d.isShowing());
    }

    @Test
    public void lightPhoneGetsTheOverlayInItsWindow() {
        ShadowBuild.setManufacturer("Light");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The overlay must add exactly one child to the decor view and take it away again when
        // closed, so the count is kept to compare against.
        int before = decor.getChildCount();
        ViewGroup content = a.findViewById(android.R.id.content);
        // Kept so the test can check that closing the overlay puts the content's focusability back
        // as it was.
        int focusability = content.getDescendantFocusability();

        DialogBuilder d = new DialogBuilder(a);
        d.title = "Delete Thread?";
        d.message = "Its texts go from this phone";
        d.preferPositive = true;
        d.setPositiveButton("Delete", record);
        d.setNegativeButton("Cancel", null);
        d.show();
        assertNull("no platform dialog", ShadowDialog.getLatestDialog());
        assertEquals(before + 1, decor.getChildCount());
        assertEquals("the screen below takes no focus", ViewGroup.FOCUS_BLOCK_DESCENDANTS, content.getDescendantFocusability());
        assertNotNull(withText(decor, "Delete Thread?"));
        assertNotNull(withText(decor, "Its texts go from this phone"));
        assertTrue("a risky action starts on Cancel", withText(decor, "Cancel").isFocused());
        // Delete is the positive button, so its click records DialogInterface.BUTTON_POSITIVE,
        // which is -1.
        withText(decor, "Delete").performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), picks);
        assertEquals(before, decor.getChildCount());
        assertEquals(focusability, content.getDescendantFocusability());

        DialogBuilder list = appearance(a);
        list.checkedItem = -1;
        list.show();
        assertEquals("Automatic", decor.findViewWithTag("choice0").getContentDescription());
        decor.findViewWithTag("choice2").performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, 2), picks);
        // A pick from this list with no checked item also removes the overlay, bringing the child
        // count back to where it started.
        assertEquals(before, decor.getChildCount());
    }
}
