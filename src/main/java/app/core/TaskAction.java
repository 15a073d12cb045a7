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
                Activity a = (Activity) f;
        DialogBuilder dlg = new DialogBuilder(a);
        QrMatrix q = (QrMatrix) s;
        dlg.title = (String) q.versionCache;
        dlg.message = (String) q.formatInfoCache;
        dlg.setPositiveButton("Show Fix", new DialogAction(a, 0));
        dlg.setNegativeButton("Cancel", null);
        if (q.mirrored)
            dlg.setNeutralButton("Hide for a Day", new DialogClickListener(1, q));
        dlg.show();
        return Unit.INSTANCE;
    
            case 1:
                    if (((String) f) == null) ViewerHub.sendCallAction(((Contact) s).name);
        return Unit.INSTANCE;
    
            case 2:
                SettingsActivity a3 = (SettingsActivity) f;
        DialogBuilder dlg3 = new DialogBuilder(a3);
        Offer r = (Offer) s;
        dlg3.title = r.url;
        String sha = r.sha256;
        // A null hash shows an empty message.
        dlg3.message = sha == null ? "" : sha;
        dlg3.setNegativeButton("Cancel", null);
        dlg3.show();
        return Unit.INSTANCE;
    
            case 3:
                ThreadActivity a4 = (ThreadActivity) s;
        TextView tv = (TextView) f;
        tv.setPadding(ViewFactory.dpToPx(a4, 10), ViewFactory.dpToPx(a4, 6), ViewFactory.dpToPx(a4, 10), ViewFactory.dpToPx(a4, 6));
        return Unit.INSTANCE;
    
            case 4:
                boolean on = ViewerHub.isPrivacyOn();
        // Requires second to be a CutOutcome. Any other Outcome fails the cast.
        Outcome b = (Outcome) s;
        ThreadActivity a5 = (ThreadActivity) f;
        // Either path ends with the same toast.
        if (on) ViewerHub.copySensitiveText(a5, ((CutOutcome) b).text);
        else
            a5.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("MorseHub", ((CutOutcome) b).text));
        a5.toast("Copied");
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
