/*
 * One click handler whose kind selects both the action and the expected target type: 0 dismisses a
 * ViewDialog, and 1 forwards the click to SettingsActivity.onPrivacyClick. Any other value drives
 * a TimeInputView. A target whose type does not match its kind fails the cast in onClick.
 */
package app.core;

import android.view.View;

import cc.raltador.morsehub.viewer.SettingsActivity;

public final class TargetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public TargetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ViewDialog viewDialog = (ViewDialog) this.target;
                viewDialog.dismiss();
                return;
            case 1:
                SettingsActivity.onPrivacyClick((SettingsActivity) this.target, v);
                return;
            default:
                TimeInputView timeInput = (TimeInputView) this.target;
                // Keypad entry applies only when the view allows non-touch input and is not in
                // touch mode; each click then toggles editing and clears typed digits, otherwise
                // the picker opens.
                if (timeInput.nonTouch && !timeInput.isInTouchMode()) {
                    timeInput.editing = !timeInput.editing;
                    timeInput.digits = "";
                    timeInput.updateText();
                } else {
                    timeInput.showPicker();
                }
                return;
        }
    }
}
