/*
 * Plain LinearLayout subclass that adds nothing beyond construction from a Context.
 */
package app.core;

import android.content.Context;
import android.widget.LinearLayout;

public final class LinearContainer extends LinearLayout {
    public LinearContainer(Context originContext) {
        super(originContext);
    }
}
