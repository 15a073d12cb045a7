package app.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * "Not Now" in the update dialog: the offered version is stored as upd_hidden, which hides the
 * banner across launches until another version is offered, then onChoice hides it here.
 */
public final class HiddenUpdateClickListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final Offer offer;
    public final ChoiceCallback onChoice;

    public HiddenUpdateClickListener(SharedPreferences prefs, Offer offer, ChoiceCallback onChoice) {
        this.prefs = prefs;
        this.offer = offer;
        this.onChoice = onChoice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        prefs.edit().putString("upd_hidden", offer.version).apply();
        onChoice.invoke();
    }
}
