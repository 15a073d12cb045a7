/*
 * An outline provider that clips a view to its full bounds, with corners rounded to 12 dp at the
 * activity's screen density.
 */
package app.core;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import cc.raltador.morsehub.viewer.ScanActivity;
import kotlin.jvm.internal.Intrinsics;

public final class RoundOutline extends ViewOutlineProvider {
   public final ScanActivity activity;

   public RoundOutline(ScanActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void getOutline(View v, Outline o) {
      Intrinsics.checkNotNullParameter(v, "v");
      Intrinsics.checkNotNullParameter(o, "o");
      int width = v.getWidth();
      int height = v.getHeight();
      Context context = this.activity;
      Intrinsics.checkNotNullParameter(context, "<this>");
      // The radius is 12 times the density, rounded half up to whole pixels: density 2.75 gives
      // 33.5, which truncates to 33.
      o.setRoundRect(0, 0, width, height, (int)(12 * context.getResources().getDisplayMetrics().density + 0.5F));
   }
}
