package app.core;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds a non-null key, a view and a no-argument callback.
 */
public final class NamedView {
   public final String key;
   public final View view;
   public final s.a_2 onChange;

   public NamedView(String key, LinearLayout view, s.a_2 onChange) {
      t.e_2.e(key, "key");
      this.key = key;
      this.view = view;
      this.onChange = onChange;
   }
}
