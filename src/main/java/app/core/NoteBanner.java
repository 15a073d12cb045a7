/*
 * Shows short text notes: post() routes calls from other threads to the main looper, and show()
 * records each non-empty text in notes. It then either overlays a row at the top of a live
 * Activity's content view or falls back to a long Toast. Static state tracks one visible row
 * (noteRef) and its scheduled hide (pendingHide). show() calls dismiss() before adding a row, so a
 * new note replaces the old one. A note whose first line matches warnPattern gets warning colours
 * and an icon.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.raltador.morsehub.viewer.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * A single in-app note shown at the top of the current Activity's content
 * view; falls back to a Toast when no live Activity is available.
 */
public abstract class NoteBanner {
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak, so this static field does not keep a removed row, or its Activity, alive.
	 */
	public static WeakReference noteRef;
	public static WeakReference activityRef;
	/**
	 * Kept so dismiss() can cancel the delayed hide of the current row.
	 */
	public static ActionRunnable pendingHide;
	/**
	 * Records every non-empty text show() receives, whether it ends up as a banner or a Toast.
	 */
	public static final CopyOnWriteArrayList notes = new CopyOnWriteArrayList();
	/**
	 * Case-sensitive, searched anywhere in the first line: "Upload failed: retry" matches the
	 * start-anchored branch, and "Sync didn't finish" matches "didn't".
	 */
	public static final Regex warnPattern = new Regex("^(Not |Can't|Couldn't|Too |No |Offline|Failed|Upload failed)|didn't|couldn't|can't|wasn't|failed");

	/** Cancels the pending hide and removes the shown note, if any. */
	public static void dismiss() {
		// Cancelled first so an old hide cannot fire after its row is replaced.
		if (pendingHide != null) {
			mainHandler.removeCallbacks(pendingHide);
		}
		pendingHide = null;
		WeakReference ref = noteRef;
		if (ref != null) {
			View view = (View) ref.get();
			if (view != null) {
				ViewParent parent = view.getParent();
				// The row may already be detached, so the parent is checked before removal.
				ViewGroup vg = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
				if (vg != null) {
					vg.removeView(view);
				}
			}
		}
		noteRef = null;
	}

	/**
	 * Touches views and static state, so it belongs on the main thread; post() arranges that.
	 */
	public static void show(Context context, String text) {
		Activity activity;
		boolean warn;
		// Empty text is neither recorded nor shown.
		if (text.isEmpty()) return;
		notes.add(text);
		WeakReference ref = activityRef;
		// A missing reference, a collected Activity, or one that is finishing or destroyed all
		// clear activity, which leads to the Toast path.
		if (ref == null || (activity = (Activity) ref.get()) == null || activity.isFinishing() || activity.isDestroyed()) {
			activity = null;
		}
		ViewGroup root = (activity != null) ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
		// Both a live Activity and its content root are needed; otherwise control falls through to
		// the Toast.
		if (activity != null && root != null) {
			dismiss();
			ThemeColors colors = ViewFactory.getColorScheme(activity);
			// only the first line decides whether the note reads as a warning.
			Iterator iterator = StringsKt.lineSequence(text).iterator();
			// Text is non-empty here, so lineSequence yields at least one line and this throw is
			// not reached.
			if (!iterator.hasNext()) {
				throw new NoSuchElementException("Sequence is empty.");
			}
			CharSequence firstLine = (CharSequence) iterator.next();
			warn = warnPattern.containsMatchIn(firstLine);
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTag("note");
			row.setBackground(ViewFactory.createRoundedDrawableWithDefaults(ViewFactory.INSTANCE, warn ? colors.badWash : colors.card, ViewFactory.scaleDp(activity, 12.0f), ViewFactory.dpToPx(activity, 1), warn ? colors.bad : colors.controlLine, null, 16));
			row.setPadding(ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10), ViewFactory.dpToPx(activity, 12), ViewFactory.dpToPx(activity, 10));
			row.setFocusable(false);
			row.setClickable(false);
			// A polite live region: screen readers announce the note without
			// interrupting.
			row.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			// Carries the full text, although the label below truncates after four lines.
			row.setContentDescription(text);
			if (warn) {
				ImageView icon = ViewFactory.createIcon(activity, R.drawable.ic_warning, 20, colors.bad);
				var iconLp = new LinearLayout.LayoutParams(ViewFactory.dpToPx(activity, 20), ViewFactory.dpToPx(activity, 20));
				iconLp.rightMargin = ViewFactory.dpToPx(activity, 10);
				row.addView(icon, iconLp);
			}
			TextView tv = ViewFactory.createColoredLabel(ViewFactory.INSTANCE, activity, text, TextStyle.SUBHEAD, colors.ink, 8);
			tv.setMaxLines(4);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			// Zero width with weight 1 gives the label whatever width the icon leaves.
			row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			var lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			int pad = ViewFactory.dpToPx(activity, ViewFactory.getScreenPadding(activity));
			// Side margins follow the screen padding; the top margin is 6dp.
			lp.setMargins(pad, ViewFactory.dpToPx(activity, 6), pad, 0);
			root.addView(row, lp);
			// Stored after adding, so a later dismiss() can find and remove this row.
			noteRef = new WeakReference(row);
			ActionRunnable hide = new ActionRunnable(7, row);
			// Stored so the next dismiss() or show() can cancel it before it runs 4000 ms later.
			pendingHide = hide;
			mainHandler.postDelayed(hide, 4000);
			return;
		}
		// The application context outlives any Activity.
		Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
		return;
	}

	public static void post(Context ctx, String words) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(ctx, words);
        } else {
            // Off the main thread, the call is wrapped in a NoteTask and queued on mainHandler for
            // the main looper.
            mainHandler.post(new NoteTask(ctx, words, 0));
        }
	}
}
