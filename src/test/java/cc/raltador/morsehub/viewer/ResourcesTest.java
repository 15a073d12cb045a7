package cc.raltador.morsehub.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appColourAndDrawableLoadThroughR() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0xFF007AFF, ctx.getColor(R.color.accent));
        assertNotNull(ctx.getDrawable(R.drawable.ic_stat));
    }
}
