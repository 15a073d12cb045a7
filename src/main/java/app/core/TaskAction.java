/*
 * Runs one of several UI or cleanup actions picked by kind, casting first and second to the types
 * that kind needs, and always returns Unit. The actions include dialogs built with DialogBuilder,
 * padding a TextView, copying text to the clipboard, stopping a thread and removing a listener
 * from a list. Nothing is kept between calls.
 */
package app.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.SettingsActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskAction extends Lambda implements Function0 {
    public final Object first;
    public final Object second;

    public final int kind;

    public TaskAction(Object first, Object second, int kind) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        Object f = first;
        Object s = second;
        switch (kind) {
            case 0:
                Activity activity = (Activity) f;
        DialogBuilder dialog = new DialogBuilder(activity);
        QrMatrix notice = (QrMatrix) s;
        dialog.title = (String) notice.versionCache;
        dialog.message = (String) notice.formatInfoCache;
        dialog.setPositiveButton("Show Fix", new DialogAction(activity, 0));
        dialog.setNegativeButton("Cancel", null);
        // The neutral button is offered only when notice.mirrored is set.
        if (notice.mirrored)
            dialog.setNeutralButton("Hide for a Day", new DialogClickListener(1, notice));
        dialog.show();
        return Unit.INSTANCE;
    
            case 1:
                    // With a non-null first, nothing happens.
                    if (f == null) ViewerHub.sendCallAction(((CallAction) s).name);
        return Unit.INSTANCE;
    
            case 2:
                SettingsActivity settings = (SettingsActivity) f;
        DialogBuilder offerDialog = new DialogBuilder(settings);
        Offer offer = (Offer) s;
        offerDialog.title = offer.url;
        String sha = offer.sha256;
        // A null sha256 shows an empty message.
        offerDialog.message = sha == null ? "" : sha;
        offerDialog.setNegativeButton("Cancel", null);
        offerDialog.show();
        return Unit.INSTANCE;
    
            case 3:
                ThreadActivity owner = (ThreadActivity) s;
        TextView tv = (TextView) f;
        // Pads the view by 10dp on the sides and 6dp above and below, converted with owner's
        // display metrics.
        tv.setPadding(ViewFactory.dpToPx(owner, 10), ViewFactory.dpToPx(owner, 6), ViewFactory.dpToPx(owner, 10), ViewFactory.dpToPx(owner, 6));
        return Unit.INSTANCE;
    
            case 4:
                boolean privacyOn = ViewerHub.isPrivacyOn();
        // Requires second to be a CutOutcome. Any other Outcome fails the cast.
        Outcome outcome = (Outcome) s;
        ThreadActivity thread = (ThreadActivity) f;
        // With privacy on, copying goes through ViewerHub instead of the system clipboard; both
        // paths show the same toast.
        if (privacyOn) ViewerHub.copySensitiveText(thread, ((CutOutcome) outcome).text);
        else
            thread.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("MorseHub", ((CutOutcome) outcome).text));
        thread.toast("Copied");
        return Unit.INSTANCE;
    
            case 5:
                ((AtomicBoolean) f).set(true);
        ((Thread) s).interrupt();
        return Unit.INSTANCE;
    
            default:
                ((CopyOnWriteArrayList) f).remove((Function0) s);
        return Unit.INSTANCE;
    

        }
    }
}
