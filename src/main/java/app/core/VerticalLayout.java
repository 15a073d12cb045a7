/*
 * LinearLayout whose children stack vertically, set when it is constructed.
 */
package app.core;

import android.content.Context;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

public final class VerticalLayout extends LinearLayout {
    public VerticalLayout(Context ctx) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");

        setOrientation(VERTICAL);
    }
}
