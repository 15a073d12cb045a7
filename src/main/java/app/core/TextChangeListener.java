/*
 * One text watcher shared by four screens, selected by kind; only afterTextChanged does any work,
 * and the before and during hooks and the private helpers are empty. Kind 0 refreshes the compose
 * screen, kind 1 copies the text into another view, kind 2 renames the plan being edited on the
 * schedule screen, and any other value calls refreshSend on the thread screen.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import cc.raltador.morsehub.viewer.ComposeActivity;
import cc.raltador.morsehub.viewer.ScheduleActivity;
import cc.raltador.morsehub.viewer.ThreadActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class TextChangeListener implements TextWatcher {
	// Selects which screen this watcher serves.
	public final int kind;
	/**
	 * Cast in afterTextChanged to the type that kind requires; a mismatch throws
	 * ClassCastException.
	 */
	public final KeyEvent.Callback target;
	private void beforeComposeChanged(CharSequence s, int start, int count, int after) {
	}
	private void onComposeChanged(CharSequence s, int start, int before, int count) {
	}
	private void beforeMirrorChanged(CharSequence s, int start, int count, int after) {
	}
	private void onMirrorChanged(CharSequence s, int start, int before, int count) {
	}
	private void beforePlanChanged(CharSequence s, int start, int count, int after) {
	}
	private void onPlanChanged(CharSequence s, int start, int before, int count) {
	}
	private void beforeReplyChanged(CharSequence s, int start, int count, int after) {
	}
	private void onReplyChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	public void afterTextChanged(Editable text) {
		switch (kind) {
			case 0:
				((ComposeActivity) target).refresh();
				return;
			// Mirrors the edited text into the target view on every change.
			case 1:
				((TextView) target).setText(text);
				return;
			case 2: {
				var activity = (ScheduleActivity) target;
				// A negative editing index means no plan is selected, so the edit is ignored.
				int index = activity.editing;
				// An edit that leaves the name unchanged is skipped, so dirty is set only by a
				// real rename.
				if (index >= 0 && !Objects.equals(((Plan) activity.plans.get(index)).name, String.valueOf(text))) {
					ArrayList list = activity.plans;
					Object plan = activity.plans.get(index);
					// The list slot receives a new object from Plan.copy rather than
					// changing the old plan.
					list.set(index, Plan.copy((Plan) plan, String.valueOf(text), null, 5));
					activity.dirty = true;
				}
				return;
			}
			default:
				((ThreadActivity) target).refreshSend();
		}
	}

	/**
	 * Takes target before kind; the pair must match the cases in afterTextChanged.
	 */
	public TextChangeListener(KeyEvent.Callback target, int kind) {
		this.kind = kind;
		this.target = target;
	}
}
