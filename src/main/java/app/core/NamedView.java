/*
 * Pairs a non-null string key with a view and a no-argument action.
 */
package app.core;

import android.view.View;
import android.widget.LinearLayout;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NamedView {
   public final String id;
   public final View view;
   public final Function0 action;

   /**
    * Only the key is checked for null; the LinearLayout is stored as a plain View.
    */
   public NamedView(String key, LinearLayout view, Function0 onChange) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.id = key;
      this.view = view;
      this.action = onChange;
   }
}
