package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import app.core.WrapTextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pairing screen's status line, a " · " text, rewraps to the width it is given. */
@RunWith(RobolectricTestRunner.class)
public class WrapTextViewTest {
    static final String NBSP = "\u00A0";

    static String shownAt(WrapTextView v, float textWidth) {
        int w = (int) Math.ceil(textWidth) + 2 + v.getCompoundPaddingLeft() + v.getCompoundPaddingRight();
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getText().toString();
    }

    @Test
    public void separatedTextRewrapsToItsWidth() {
        PairActivity a = Robolectric.buildActivity(PairActivity.class).setup().get();
        a.code.setText("not a code");
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, "Pair", View.FIND_VIEWS_WITH_TEXT);
        for (View v : out) if (v instanceof Button && ((Button) v).getText().toString().equals("Pair")) v.performClick();
        out.clear();
        a.getWindow().getDecorView().findViewsWithText(out, "Not a pairing code", View.FIND_VIEWS_WITH_TEXT);
        WrapTextView status = (WrapTextView) out.get(0);
        String said = "Not a pairing code · Check it and try again";
        assertEquals(said, status.getWords().toString());

        // Wide enough for the whole line: unchanged.
        assertEquals(said, shownAt(status, status.getPaint().measureText(said)));
        // Each part fits but not both: one part to a line, its spaces kept from breaking.
        String second = "Check it and try again";
        assertEquals(("Not a pairing code\n" + second).replace(" ", NBSP), shownAt(status, status.getPaint().measureText(second)));
        // Wide again: the text as it was said.
        assertEquals(said, shownAt(status, status.getPaint().measureText(said) + 50));
        assertEquals(said, status.getWords().toString());
    }
}
