/*
 * Keeps the host's menu anchor on the selected row view. It falls back to the dummy layout when
 * the selection has no view or nothing is selected, so the host is handed the placeholder instead
 * of null.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cc.raltador.morsehub.viewer.CallsActivity;

public final class MenuAnchorListener implements AdapterView.OnItemSelectedListener {
    public final LinearLayout dummy;
    public final CallsActivity host;

    public MenuAnchorListener(CallsActivity host, LinearLayout dummy) {
        this.host = host;
        this.dummy = dummy;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (view == null)
            view = dummy;
        host.setMenuAnchor(view);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        host.setMenuAnchor(dummy);
    }
}
