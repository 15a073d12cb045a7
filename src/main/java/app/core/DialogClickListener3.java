/*
 * One dialog click listener class serves three dialogs, chosen by kind. Kind 0 saves a
 * ThreadActivity attachment, kind 1 opens it with another app, and any other kind passes the
 * appearance pick to SettingsActivity.
 */
package app.core;

import android.content.DialogInterface;

import cc.raltador.morsehub.viewer.SettingsActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    /**
     * owner and target change type with kind, so the casts in onClick need matching objects from
     * the constructor.
     */
    public final Object target;

    public DialogClickListener3(Object owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((ThreadActivity) owner).save((AttachmentRef) target);
                return;
            case 1:
                ((ThreadActivity) owner).openWith((AttachmentRef) target);
                return;
            default:
                SettingsActivity.onAppearancePicked((String) owner, (SettingsActivity) target, dialog, which);
                return;
        }
    }
}
