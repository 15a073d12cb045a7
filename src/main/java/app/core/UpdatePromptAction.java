/*
 * Function0 that builds and shows the dialog offering the given update, returning Unit. Update is
 * handled by DialogAction, Not Now by HiddenUpdateClickListener with the prefs, offer and choice
 * callback, and Cancel only closes the dialog.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;

import app.lists.CommonUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Shows the dialog that offers an update. */
public final class UpdatePromptAction extends Lambda implements Function0 {
    public final Activity activity;
    public final Offer offer;
    public final SharedPreferences prefs;
    public final Function0 onChoice;

    public UpdatePromptAction(Activity activity, Offer offer,
                              SharedPreferences prefs, ChoiceCallback onChoice) {
        // Arity 0 matches Function0, which takes no arguments.
        super(0);
        this.activity = activity;
        this.offer = offer;
        this.prefs = prefs;
        this.onChoice = onChoice;
    }

    @Override
    public final Object invoke() {
        Activity host = activity;
        DialogBuilder db = new DialogBuilder(host);
        // The title shows the offered version, as in "Update to 2.1?".
        db.title = "Update to " + offer.version + "?";
        String msg = "Downloads it and checks the signature\nAndroid then asks to install\nTexts stay";
        // The extra line is added only when CommonUtils.isBrowserDisabled(host) holds.
        if (CommonUtils.isBrowserDisabled(host)) msg += "\nSonim Launcher may say it stopped \u00b7 Press OK";
        db.message = msg;
        ChoiceCallback callback = (ChoiceCallback) onChoice;
        db.setPositiveButton("Update", new DialogAction(host, 1));
        // Only Not Now receives the prefs, offer and choice callback.
        db.setNeutralButton("Not Now", new HiddenUpdateClickListener(prefs, offer, callback));
        // A null listener means Cancel just dismisses the dialog.
        db.setNegativeButton("Cancel", null);
        db.show();
        return Unit.INSTANCE;
    }
}
