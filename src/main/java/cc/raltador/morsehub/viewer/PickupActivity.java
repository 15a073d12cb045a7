/*
 * Shows and drives the pick-up-calls settings for a paired viewer. onCreate() builds one fixed
 * view tree: a title bar above a scroll view that holds the notSet and setBox sections, with many
 * rows starting hidden. render(AppState) then fills text, toggle states and visibility from the
 * store's pickup snapshot, and closes the screen when the viewer is unpaired or the pickup is
 * gone. Most user actions re-read the snapshot through pk() and pass the lock checks in off().
 * Each then opens another screen, shows a confirmation dialog, or posts a task built on
 * ViewerHub.getHub() to ViewerHub.workerHandler. A ringtone pick is saved to the viewer_ui
 * preferences and the screen renders again.
 */
package cc.raltador.morsehub.viewer;

import model.SetupInfo;

import app.core.ButtonStyle;
import app.core.SyncSession;
import app.core.DeviceTask;
import app.core.DialogBuilder;
import app.core.DialogClickListener;
import app.core.ConfirmClickListener;
import app.core.PickupActionFunction;
import app.core.PickupCompanion;
import app.core.PickupSchedule;
import app.core.RingtonePlayer;
import app.core.RowViews;
import app.core.ScheduleSnapshot;
import app.core.SnapScrollView;
import app.core.Snapshot;
import app.core.StringTriple;
import app.core.TaskRunner;
import app.core.TextStyle;
import app.core.ThemeColors;
import app.core.ViewerHub;
import app.core.VerticalLayout;
import app.core.WrapTextView;
import app.core.AppState;
import app.core.HubActivity;
import app.core.LinearContainer;
import app.core.OwnerTask;
import app.core.ViewFactory;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Settings screen for picking up calls. It holds a not-set-up section (notSet) and a set-up
 * section (setBox), and render() shows one of them depending on whether snapshot.setup is null.
 * Every action reads the current ScheduleSnapshot fresh and does nothing when it is null.
 */
public final class PickupActivity extends HubActivity
{
  /**
   * Request code for the ringtone picker.
   */
  public static final int TONE = 41;
  private static final PickupCompanion Companion = new PickupCompanion();
  private Button betaBtn;
  /**
   * Card holding blockRow. It is shown only while AppState.fixNeeded asks for a fix.
   */
  private LinearLayout blockGroup;
  private RowViews blockRow;
  private TextView callsGo;
  private RowViews edit;
  /**
   * Holds fwdText and two buttons. render() shows it only when pickup.forwardText is non-null.
   */
  private LinearLayout fwdBox;
  private TextView fwdText;
  private TextView help;
  /**
   * Status line of the set-up section. It shows the same pickup.status text as notSetLine in the
   * other section.
   */
  private TextView line;
  private RowViews main;
  private RowViews name;
  private LinearLayout notSet;
  /**
   * Status line of the not-set-up section. It is hidden whenever pickup.status is empty.
   */
  private TextView notSetLine;
  private RowViews sched;
  private SnapScrollView scroll;
  private VerticalLayout setBox;
  private Button setupAgain;
  private RowViews tone;

  /**
   * Asks before removing pickup. The dialog is shown only when a snapshot exists and off() reports
   * no lock.
   */
  public final void confirmRemove() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    // false means enableLockReason never blocks a removal. Only changing or lockReason stop it.
    if (this.off(pk, false)) {
      return;
    }
    final DialogBuilder dialogBuilder = new DialogBuilder(this);
    String template;
    // The dialog names the phone. It uses the fixed label "this phone" when the pickup is on this
    // device, and the phone's name otherwise.
    if (pk.thisPhone) {
      template = "this phone";
    }
    else {
      template = pk.name;
    }
    dialogBuilder.message = PickupSchedule.INSTANCE.fillTemplate("Stop picking up calls on <phone name>?\nVoicemail goes back to how it was", template, null, null, null);
    dialogBuilder.preferPositive = true;
    dialogBuilder.setPositiveButton("Remove", new ConfirmClickListener(0));
    dialogBuilder.setNegativeButton("Cancel", null);
    dialogBuilder.show();
  }

  /**
   * Posts a TaskRunner with code 13 on the hub. The dialog and which arguments are ignored.
   */
  private static final void forgetSetup(final DialogInterface dialogInterface, final int which) {
    final SyncSession hub = ViewerHub.getHub();
    // With no hub session the confirmation silently does nothing, and no message is shown.
    if (hub != null) {
      final TaskRunner task = new TaskRunner(hub, 13);
      ViewerHub.workerHandler.post(task);
    }
  }

  // Entry points used by the dialog click listeners
  public static void onRenameSave(final EditText editText, final DialogInterface dialogInterface, final int which) {
    // These public static wrappers forward to the private static handlers with the same arguments.
    saveName(editText, dialogInterface, which);
  }

  public static void onTryBetaConfirm(final DialogInterface dialogInterface, final int which) {
    startBetaTest(dialogInterface, which);
  }

  public static void onRemoveConfirm(final DialogInterface dialogInterface, final int which) {
    forgetSetup(dialogInterface, which);
  }

  /**
   * Toggles pickup by asking the hub for the opposite of the snapshot's pickupOn.
   */
  public final void flipMain() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    // on is the state being requested. It goes to off() so that enable-only locks are checked only
    // when switching pickup on.
    final boolean on = !pk.pickupOn;
    if (!this.off(pk, on)) {
      final SyncSession hub = ViewerHub.getHub();
      if (hub != null) {
        // The same OwnerTask constructor serves flipSched() with code 0. Here code 2 selects the
        // pickup switch.
        final OwnerTask task = new OwnerTask(hub, on, 2);
        ViewerHub.workerHandler.post(task);
      }
    }
  }

  /**
   * Toggles the schedule the same way as flipMain(), using scheduleOn and OwnerTask code 0.
   */
  public final void flipSched() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    // Example: with scheduleOn true, on is false, so off() ignores enableLockReason and only a
    // change in progress or a lockReason can block turning the schedule off.
    final boolean on = !pk.scheduleOn;
    if (!this.off(pk, on)) {
      final SyncSession hub = ViewerHub.getHub();
      if (hub != null) {
        final OwnerTask task = new OwnerTask(hub, on, 0);
        ViewerHub.workerHandler.post(task);
      }
    }
  }

  // Shows why the pickup settings can't be changed right now; true if they can't
  private final boolean off(final ScheduleSnapshot scheduleSnapshot, final boolean turningOn) {
    String s;
    // The checks run in priority order: changing first, then lockReason, then enableLockReason
    // (only when turningOn). Example: changing false, lockReason null, turningOn true and
    // enableLockReason "X" toasts "X" and returns true.
    if (scheduleSnapshot.changing) {
      s = "Changing on MorseHub phone";
    }
    else if ((s = scheduleSnapshot.lockReason) == null) {
      if (turningOn) {
        s = scheduleSnapshot.enableLockReason;
      }
      else {
        s = null;
      }
    }
    if (s == null) {
      return false;
    }
    // Every blocked case tells the user why through a toast, so callers just return.
    this.toast(s);
    return true;
  }

  /**
   * Opens ScheduleActivity unless off() finds a lock. No enable-only check applies.
   */
  public final void openEditor() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    if (!this.off(pk, false)) {
      this.startActivity(new Intent(this, ScheduleActivity.class));
    }
  }

  /**
   * Launches the system ringtone picker, listing both ringtone and notification sounds. The result
   * comes back to onActivityResult() under request code TONE.
   */
  public final void pickTone() {
    // The silent and default entries are hidden, and the current choice from RingtonePlayer is
    // preselected.
    final Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false).putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtonePlayer.ringtoneUri(this)).putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Ringtone");
    // putExtra returns the same Intent, so this Kotlin null check always passes.
    Intrinsics.checkNotNullExpressionValue(picker, "putExtra(...)");
    // When no activity can handle the picker intent, startActivityForResult throws. The catch
    // turns that into a toast instead of a crash.
    try {
      this.startActivityForResult(picker, TONE);
    }
    catch (final Exception ex) {
      this.toast("No ringtone picker on this phone");
    }
  }

  /**
   * Reads the pickup snapshot from the store fresh on each call. It may be null, and every caller
   * checks for that.
   */
  private final ScheduleSnapshot pk() {
    return ViewerHub.getStore().pickup;
  }

  /**
   * Lets the user rename this phone through a dialog with a text field.
   */
  public final void rename() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    final boolean thisPhone = pk.thisPhone;
    final String phoneName = pk.name;
    // For another phone it only toasts the messageFor("who", name) text and returns before the
    // lock check, so no dialog opens.
    if (!thisPhone) {
      this.toast(PickupSchedule.INSTANCE.messageFor("who", phoneName));
      return;
    }
    if (this.off(pk, false)) {
      return;
    }
    // The field starts out holding the current name.
    final TextView editText = ViewFactory.createEditText(this, "", phoneName);
    // Names are capped at 30 characters as they are typed.
    editText.setFilters(new InputFilter.LengthFilter[] { new InputFilter.LengthFilter(30) });
    // Each word starts capitalised.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    final LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setPadding(ViewFactory.dpToPx(this, 20), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 20), 0);
    linearLayout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final DialogBuilder dialogBuilder = new DialogBuilder(this);
    dialogBuilder.title = "Name";
    dialogBuilder.customView = linearLayout;
    // The listener carries the field itself, so the text is read only when Save is pressed.
    dialogBuilder.setPositiveButton("Save", new DialogClickListener(3, editText));
    dialogBuilder.setNegativeButton("Cancel", null);
    dialogBuilder.show();
  }

  /**
   * Reads the edited name when Save is pressed and posts an OwnerTask that carries that name.
   */
  private static final void saveName(final EditText editText, final DialogInterface dialogInterface, final int which) {
    Intrinsics.checkNotNullParameter(editText, "$f");
    final String name = editText.getText().toString();
    Intrinsics.checkNotNullParameter(name, "name");
    final SyncSession hub = ViewerHub.getHub();
    if (hub != null) {
      // No trimming or empty check happens here. Whatever was typed, even an empty string, is
      // posted.
      final OwnerTask task = new OwnerTask(name, hub);
      ViewerHub.workerHandler.post(task);
    }
  }

  /**
   * Opens PickupSetupActivity unless off() finds a lock.
   */
  public final void setUp() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    if (!this.off(pk, false)) {
      this.startActivity(new Intent(this, PickupSetupActivity.class));
    }
  }

  /**
   * Offers the beta test call after the same null and lock checks as the other actions.
   */
  public final void tryBeta() {
    final ScheduleSnapshot pk = this.pk();
    if (pk == null) {
      return;
    }
    if (this.off(pk, false)) {
      return;
    }
    // Without a snapshot there is nothing to test, so it returns silently.
    final Snapshot snapshot = pk.snapshot;
    if (snapshot == null) {
      return;
    }
    // The test call is offered only once pickup is set up (snapshot.setup present). Otherwise this
    // returns without a message.
    if (snapshot.setup == null) {
      return;
    }
    final DialogBuilder dialogBuilder = new DialogBuilder(this);
    dialogBuilder.title = "Try It (Beta)";
    dialogBuilder.message = "A MorseHub test line calls your personal phone\nIt turns the call away and rings here\nDon't answer it";
    dialogBuilder.setPositiveButton("Try It (Beta)", new ConfirmClickListener(1));
    dialogBuilder.setNegativeButton("Cancel", null);
    dialogBuilder.show();
  }

  /**
   * Posts a TaskRunner with code 12 on the hub. It does nothing when there is no hub session.
   */
  private static final void startBetaTest(final DialogInterface dialogInterface, final int which) {
    final SyncSession hub = ViewerHub.getHub();
    if (hub != null) {
      final TaskRunner task = new TaskRunner(hub, 12);
      ViewerHub.workerHandler.post(task);
    }
  }

  /**
   * Saves the picked ringtone and refreshes the screen.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only the ringtone picker's result is handled, and only on RESULT_OK. A cancelled pick
    // keeps the stored tone.
    if (requestCode == TONE) {
      if (resultCode == RESULT_OK) {
        Uri uri;
        // A null intent or a missing picked URI both give a null tone.
        if (intent != null) {
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        }
        else {
          uri = null;
        }
        String tone;
        if (uri != null) {
          tone = uri.toString();
        }
        else {
          tone = null;
        }
        // apply() updates the in-memory preferences at once and writes to disk later. For
        // SharedPreferences, putString with null removes the "pk_tone" key.
        this.getSharedPreferences("viewer_ui", MODE_PRIVATE).edit().putString("pk_tone", tone).apply();
        // Re-renders from the current store so the Ringtone row shows the new choice.
        this.render(ViewerHub.getStore());
      }
    }
  }

  /**
   * Builds every view once and keeps references in fields for render() to fill. Nothing is read
   * from the store here, so the screen appears blank until render() runs.
   */
  @Override
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    final ViewFactory factory = ViewFactory.INSTANCE;
    final ThemeColors colorScheme = ViewFactory.getColorScheme(this);
    final int screenPadding = ViewFactory.getScreenPadding(this);
    // Outer column inside the scroll view. It holds notSet first and setBox second, both on the
    // canvas colour.
    final VerticalLayout verticalLayout = new VerticalLayout(this);
    final int canvas = colorScheme.canvas;
    verticalLayout.setBackgroundColor(canvas);
    // The side padding comes from the theme's screen padding and is converted from dp like the
    // fixed 12 and 24 dp top and bottom values.
    verticalLayout.setPadding(ViewFactory.dpToPx(this, screenPadding), ViewFactory.dpToPx(this, 12), ViewFactory.dpToPx(this, screenPadding), ViewFactory.dpToPx(this, 24));
    final LinearLayout notSet = new LinearLayout(this);
    notSet.setOrientation(LinearLayout.VERTICAL);
    notSet.setPadding(ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 4), ViewFactory.dpToPx(this, 10), 0);
    this.notSet = notSet;
    final TextStyle subhead = TextStyle.SUBHEAD;
    final WrapTextView notSetLine = ViewFactory.createColoredLabel(factory, this, "", subhead, colorScheme.ink2, 8);
    // Several views start hidden, and render() decides their visibility from the pickup.
    notSetLine.setVisibility(View.GONE);
    this.notSetLine = notSetLine;
    final ViewGroup viewGroup = this.notSet;
    // Every field is assigned before it is read back, so these Kotlin uninitialised-property
    // checks pass here. The throw would run only if a field were still null.
    if (viewGroup == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSet");
      throw null;
    }
    viewGroup.addView(notSetLine);
    final ViewGroup viewGroup2 = this.notSet;
    if (viewGroup2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSet");
      throw null;
    }
    final ButtonStyle primary = ButtonStyle.PRIMARY;
    // The only button in the not-set-up section, so it is the last child that render() focuses.
    final Button setUpButton = ViewFactory.createButton(this, "Set Up", primary, new PickupActionFunction(this, 7), 4);
    final int topMargin = ViewFactory.dpToPx(this, 14);
    viewGroup2.addView(setUpButton, ViewFactory.createLinearParams(factory, 0.0f, topMargin, 0, 0, 0, 119));
    final LinearLayout viewGroup3 = this.notSet;
    if (viewGroup3 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSet");
      throw null;
    }
    verticalLayout.addView(viewGroup3);
    // setBox collects the forwarding notice, toggle card, warning card, status line, beta button,
    // ringtone and name card, calls text, Set Up and Remove buttons, and help text, in that order.
    this.setBox = new VerticalLayout(this);
    final LinearLayout fwdBox = new LinearLayout(this);
    fwdBox.setOrientation(LinearLayout.VERTICAL);
    fwdBox.setPadding(ViewFactory.dpToPx(this, 10), 0, ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 12));
    fwdBox.setVisibility(View.GONE);
    this.fwdBox = fwdBox;
    // The notice text goes in fwdText. The Cancel and OK buttons below it use action codes 11 and
    // 12.
    final WrapTextView fwdText = (WrapTextView)(this.fwdText = ViewFactory.createLabel(this, "", TextStyle.BODY, colorScheme.ink, 600));
    final ViewGroup viewGroup4 = this.fwdBox;
    if (viewGroup4 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("fwdBox");
      throw null;
    }
    viewGroup4.addView(fwdText);
    final ViewGroup viewGroup5 = this.fwdBox;
    if (viewGroup5 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("fwdBox");
      throw null;
    }
    viewGroup5.addView(ViewFactory.createButton(this, "Cancel", primary, new PickupActionFunction(this, 11), 4), ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 10), 0, 0, 0, 119));
    final ViewGroup viewGroup6 = this.fwdBox;
    if (viewGroup6 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("fwdBox");
      throw null;
    }
    viewGroup6.addView(ViewFactory.createButton(this, "OK", null, new PickupActionFunction(this, 12), 6), ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 8), 0, 0, 0, 119));
    final ViewGroup viewGroup7 = this.setBox;
    if (viewGroup7 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    final LinearLayout viewGroup8 = this.fwdBox;
    if (viewGroup8 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("fwdBox");
      throw null;
    }
    viewGroup7.addView(viewGroup8);
    // The first card holds the Pick Up Calls and Schedule switch rows and the Edit Schedule row.
    final LinearContainer dividedCard = ViewFactory.createDividedCard(this);
    dividedCard.addView((this.main = ViewFactory.createListItemSimple(this, "Pick Up Calls", true, false, new PickupActionFunction(this, 8), 8)).root);
    ViewFactory.setOptionalText(this.sched = ViewFactory.createListItemSimple(this, "Schedule", true, false, new PickupActionFunction(this, 9), 8), "Turns on and off by itself");
    final RowViews sched = this.sched;
    if (sched == null) {
      Intrinsics.throwUninitializedPropertyAccessException("sched");
      throw null;
    }
    dividedCard.addView(sched.root);
    dividedCard.addView((this.edit = ViewFactory.createListItemSimple(this, "Edit Schedule", false, true, new PickupActionFunction(this, 10), 4)).root);
    final ViewGroup viewGroup9 = this.setBox;
    if (viewGroup9 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup9.addView(dividedCard);
    // The warning row gets its title, subtitle and button text from render(). The texts given here
    // are only a starting value.
    this.blockRow = ViewFactory.createListItemSimple(this, "Allow Phone Access", false, true, new PickupActionFunction(this, 0), 4);
    final LinearContainer blockGroup = ViewFactory.createDividedCard(this);
    final RowViews blockRow = this.blockRow;
    if (blockRow == null) {
      Intrinsics.throwUninitializedPropertyAccessException("blockRow");
      throw null;
    }
    blockGroup.addView(blockRow.root);
    blockGroup.setVisibility(View.GONE);
    this.blockGroup = blockGroup;
    final ViewGroup viewGroup10 = this.setBox;
    if (viewGroup10 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup10.addView(blockGroup, ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 8), 0, 0, 0, 119));
    // Its polite live region announces status changes as render() updates the text.
    final WrapTextView line = ViewFactory.createColoredLabel(factory, this, "", subhead, colorScheme.ink, 8);
    line.setPadding(ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 10), 0);
    // Screen readers announce status changes without interrupting.
    line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    line.setVisibility(View.GONE);
    this.line = line;
    final ViewGroup viewGroup11 = this.setBox;
    if (viewGroup11 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup11.addView(line);
    // Hidden until render() sees this phone and betaAvailable both true.
    final Button betaBtn = ViewFactory.createButton(this, "Try It (Beta)", primary, new PickupActionFunction(this, 1), 4);
    betaBtn.setVisibility(View.GONE);
    this.betaBtn = betaBtn;
    final ViewGroup viewGroup12 = this.setBox;
    if (viewGroup12 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup12.addView(betaBtn, ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 12), 0, 0, 0, 119));
    // Card with the Ringtone and Name rows. Their subtitles are set in render().
    final LinearContainer dividedCard3 = ViewFactory.createDividedCard(this);
    dividedCard3.addView((this.tone = ViewFactory.createListItemSimple(this, "Ringtone", false, true, new PickupActionFunction(this, 2), 4)).root);
    dividedCard3.addView((this.name = ViewFactory.createListItemSimple(this, "Name", false, true, new PickupActionFunction(this, 3), 4)).root);
    final ViewGroup viewGroup13 = this.setBox;
    if (viewGroup13 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup13.addView(dividedCard3, ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 16), 0, 0, 0, 119));
    // Holds pickup.callsGoText and is hidden when that text is null.
    final TextView callsGo = ViewFactory.createColoredLabel(factory, this, "", subhead, colorScheme.ink2, 8);
    callsGo.setPadding(ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 8), ViewFactory.dpToPx(this, 10), 0);
    this.callsGo = callsGo;
    final ViewGroup viewGroup14 = this.setBox;
    if (viewGroup14 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup14.addView(callsGo);
    // Second Set Up button, shown inside the set-up section. It uses a different action code from
    // the one in notSet.
    final Button setupAgain = this.setupAgain = ViewFactory.createButton(this, "Set Up", null, new PickupActionFunction(this, 4), 6);
    final ViewGroup viewGroup15 = this.setBox;
    if (viewGroup15 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup15.addView(setupAgain, ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 12), 0, 0, 0, 119));
    final ViewGroup viewGroup16 = this.setBox;
    if (viewGroup16 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    // Remove uses the destructive button style.
    viewGroup16.addView(ViewFactory.createButton(this, "Remove", ButtonStyle.DESTRUCTIVE, new PickupActionFunction(this, 5), 4), ViewFactory.createLinearParams(factory, 0.0f, ViewFactory.dpToPx(this, 10), 0, 0, 0, 119));
    // Footnote text. render() sets it but never hides it.
    final TextView help = ViewFactory.createColoredLabel(factory, this, "", TextStyle.FOOTNOTE, colorScheme.ink3, 8);
    help.setPadding(ViewFactory.dpToPx(this, 10), ViewFactory.dpToPx(this, 14), ViewFactory.dpToPx(this, 10), 0);
    this.help = help;
    final ViewGroup viewGroup17 = this.setBox;
    if (viewGroup17 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    viewGroup17.addView(help);
    final VerticalLayout viewGroup18 = this.setBox;
    if (viewGroup18 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    verticalLayout.addView(viewGroup18);
    // Makes the whole settings column scrollable below the title bar.
    final SnapScrollView scroll = new SnapScrollView(this);
    scroll.setBackgroundColor(canvas);
    scroll.addView(verticalLayout);
    this.scroll = scroll;
    // The final layout is a column with the title bar on top and the scroll view below it.
    final ViewGroup root = ViewFactory.createPaddedColumn(this, 0);
    root.addView(ViewFactory.createTitleBar(this, "Pick Up Calls", new PickupActionFunction(this, 6)));
    final SnapScrollView scroll2 = this.scroll;
    if (scroll2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("scroll");
      throw null;
    }
    root.addView(scroll2, ViewFactory.createLinearParams(factory, 1.0f, 0, 0, 0, 0, 121));
    this.setContentView(root);
  }

  /**
   * Reruns for each new AppState and from onActivityResult(). The order is significant: an
   * unpaired viewer or a null pickup closes the screen, and a null main means onCreate() has not
   * built the views yet, so nothing is touched.
   */
  @Override
  public void render(final AppState appState) {
    Intrinsics.checkNotNullParameter(appState, "s");
    // An unpaired viewer closes the screen before anything else is checked.
    if (!this.paired()) {
      this.finish();
      return;
    }
    if (this.main == null) {
      return;
    }
    // A missing pickup snapshot also closes the screen.
    final ScheduleSnapshot pickup = appState.pickup;
    if (pickup == null) {
      this.finish();
      return;
    }
    final LinearLayout notSet = this.notSet;
    if (notSet == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSet");
      throw null;
    }
    // setup is null when either the snapshot or its setup is null, so both cases show the
    // not-set-up section.
    final Snapshot snapshot = pickup.snapshot;
    SetupInfo setup;
    if (snapshot != null) {
      setup = snapshot.setup;
    }
    else {
      setup = null;
    }
    // Judging by its calls here, setVisibleOrGone hides the view when the flag is true. notSet is
    // therefore hidden once setup exists.
    ViewFactory.setVisibleOrGone(notSet, setup != null);
    final VerticalLayout setBox = this.setBox;
    if (setBox == null) {
      Intrinsics.throwUninitializedPropertyAccessException("setBox");
      throw null;
    }
    // notSet and setBox get opposite flags from the same snapshot.setup test, so only one section
    // is ever showing.
    ViewFactory.setVisibleOrGone(setBox, (snapshot != null ? snapshot.setup : null) == null);
    final TextView notSetLine = this.notSetLine;
    if (notSetLine == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSetLine");
      throw null;
    }
    final String statusLine = pickup.status;
    notSetLine.setText(statusLine);
    final TextView notSetLine2 = this.notSetLine;
    if (notSetLine2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("notSetLine");
      throw null;
    }
    // statusLine is dereferenced without a null check, so pickup.status must never be null. An
    // empty string gives the flag for the empty case.
    ViewFactory.setVisibleOrGone(notSetLine2, statusLine.length() == 0);
    // Only the set-up section's views are filled below. This branch ends with its own return.
    if ((snapshot != null ? snapshot.setup : null) != null) {
      final TextView fwdText = this.fwdText;
      if (fwdText == null) {
        Intrinsics.throwUninitializedPropertyAccessException("fwdText");
        throw null;
      }
      final String forwardText = pickup.forwardText;
      fwdText.setText(forwardText != null ? forwardText : "");
      final LinearLayout fwdBox = this.fwdBox;
      if (fwdBox == null) {
        Intrinsics.throwUninitializedPropertyAccessException("fwdBox");
        throw null;
      }
      // The forwarding box appears only when forwardText is non-null. Null text also clears
      // fwdText to an empty string.
      ViewFactory.setVisibleOrGone(fwdBox, forwardText == null);
      final RowViews main = this.main;
      if (main == null) {
        Intrinsics.throwUninitializedPropertyAccessException("main");
        throw null;
      }
      final Switch toggle = main.toggle;
      Intrinsics.checkNotNull(toggle);
      final RowViews sched = this.sched;
      if (sched == null) {
        Intrinsics.throwUninitializedPropertyAccessException("sched");
        throw null;
      }
      final Switch toggle2 = sched.toggle;
      Intrinsics.checkNotNull(toggle2);
      toggle.setChecked(pickup.pickupOn);
      final boolean changing = pickup.changing;
      final String lockReason = pickup.lockReason;
      // Both switches are disabled while a lockReason exists or a change is in progress.
      // enableLockReason does not disable them and is checked only when a switch is tapped.
      toggle.setEnabled(lockReason == null && !changing);
      final RowViews main2 = this.main;
      if (main2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("main");
        throw null;
      }
      final String summary = pickup.pickupSummary;
      ViewFactory.setOptionalText(main2, summary);
      final RowViews main3 = this.main;
      if (main3 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("main");
        throw null;
      }
      // Screen readers read the row as its title followed by the summary.
      main3.root.setContentDescription("Pick Up Calls: " + summary);
      final boolean scheduleOn = pickup.scheduleOn;
      toggle2.setChecked(scheduleOn);
      toggle2.setEnabled(lockReason == null && !changing);
      final RowViews sched2 = this.sched;
      if (sched2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("sched");
        throw null;
      }
      String onOff;
      if (scheduleOn) {
        onOff = "On";
      }
      else {
        onOff = "Off";
      }
      // Example: with scheduleOn false, this reads "Schedule: Off. Turns on and off by itself".
      sched2.root.setContentDescription("Schedule: " + onOff + ". Turns on and off by itself");
      final RowViews edit = this.edit;
      if (edit == null) {
        Intrinsics.throwUninitializedPropertyAccessException("edit");
        throw null;
      }
      edit.root.setContentDescription("Edit Schedule");
      final String fixNeeded = appState.fixNeeded;
      StringTriple stringTriple;
      // Only the exact strings "phone" and "battery" produce a warning row. Any other fixNeeded,
      // including null, hides blockGroup and leaves blockRow's old text untouched.
      if (Intrinsics.areEqual(fixNeeded, "phone")) {
        // Each case gives a title, a subtitle and a button label, in that order.
        stringTriple = new StringTriple("Allow Phone Access", "Pick Up Calls needs it", "Allow");
      }
      else if (Intrinsics.areEqual(fixNeeded, "battery")) {
        stringTriple = new StringTriple("Battery Saver On", "May miss picked up calls", "Fix");
      }
      else {
        stringTriple = null;
      }
      final LinearLayout blockGroup = this.blockGroup;
      if (blockGroup == null) {
        Intrinsics.throwUninitializedPropertyAccessException("blockGroup");
        throw null;
      }
      // The card is hidden whenever no warning applies.
      ViewFactory.setVisibleOrGone(blockGroup, stringTriple == null);
      if (stringTriple != null) {
        final RowViews blockRow = this.blockRow;
        if (blockRow == null) {
          Intrinsics.throwUninitializedPropertyAccessException("blockRow");
          throw null;
        }
        final String first = stringTriple.first;
        blockRow.titleView.setText(first);
        final RowViews blockRow2 = this.blockRow;
        if (blockRow2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("blockRow");
          throw null;
        }
        final String second = stringTriple.second;
        ViewFactory.setOptionalText(blockRow2, second);
        final RowViews blockRow3 = this.blockRow;
        if (blockRow3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("blockRow");
          throw null;
        }
        ViewFactory.bindPrimaryText(blockRow3, stringTriple.third);
        final RowViews blockRow4 = this.blockRow;
        if (blockRow4 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("blockRow");
          throw null;
        }
        // Example: "phone" gives the description "Allow Phone Access: Pick Up Calls needs it".
        blockRow4.root.setContentDescription(first + ": " + second);
      }
      final TextView line = this.line;
      if (line == null) {
        Intrinsics.throwUninitializedPropertyAccessException("line");
        throw null;
      }
      // Setting the text only when it differs avoids a redundant update on every render of this
      // live-region view.
      if (!Intrinsics.areEqual(line.getText().toString(), statusLine)) {
        final TextView line2 = this.line;
        if (line2 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("line");
          throw null;
        }
        line2.setText(statusLine);
      }
      final TextView line3 = this.line;
      if (line3 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("line");
        throw null;
      }
      // The same empty-string rule as notSetLine applies to this view.
      ViewFactory.setVisibleOrGone(line3, statusLine.length() == 0);
      final Button betaBtn = this.betaBtn;
      if (betaBtn == null) {
        Intrinsics.throwUninitializedPropertyAccessException("betaBtn");
        throw null;
      }
      final boolean thisPhone = pickup.thisPhone;
      // The beta button shows only when the pickup is on this phone and the beta is available. If
      // either is false, the button is hidden.
      ViewFactory.setVisibleOrGone(betaBtn, !thisPhone || !pickup.betaAvailable);
      final RowViews tone = this.tone;
      if (tone == null) {
        Intrinsics.throwUninitializedPropertyAccessException("tone");
        throw null;
      }
      // ringtoneName is read twice: once for the subtitle and once for the description.
      ViewFactory.setOptionalText(tone, RingtonePlayer.ringtoneName(this));
      final RowViews tone2 = this.tone;
      if (tone2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("tone");
        throw null;
      }
      tone2.root.setContentDescription("Ringtone: ".concat(RingtonePlayer.ringtoneName(this)));
      final RowViews name = this.name;
      if (name == null) {
        Intrinsics.throwUninitializedPropertyAccessException("name");
        throw null;
      }
      final String phoneName = pickup.name;
      ViewFactory.setOptionalText(name, phoneName);
      final RowViews name2 = this.name;
      if (name2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("name");
        throw null;
      }
      // The Name row is hidden for another phone, which is also the case that rename() rejects
      // with a toast.
      ViewFactory.setVisibleOrGone(name2.root, !thisPhone);
      final RowViews name3 = this.name;
      if (name3 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("name");
        throw null;
      }
      name3.root.setContentDescription("Name: " + phoneName);
      final TextView callsGo = this.callsGo;
      if (callsGo == null) {
        Intrinsics.throwUninitializedPropertyAccessException("callsGo");
        throw null;
      }
      final String callsGoText = pickup.callsGoText;
      callsGo.setText(callsGoText != null ? callsGoText : "");
      final TextView callsGo2 = this.callsGo;
      if (callsGo2 == null) {
        Intrinsics.throwUninitializedPropertyAccessException("callsGo");
        throw null;
      }
      // callsGo is hidden when its text is null. The text itself falls back to an empty string.
      ViewFactory.setVisibleOrGone(callsGo2, callsGoText == null);
      final TextView help = this.help;
      if (help == null) {
        Intrinsics.throwUninitializedPropertyAccessException("help");
        throw null;
      }
      final String helpText = pickup.helpText;
      help.setText(helpText != null ? helpText : "");
      // Gives keyboard and D-pad users a starting point on the Pick Up Calls row, but only if
      // nothing already holds focus.
      if (this.getCurrentFocus() == null) {
        final RowViews main4 = this.main;
        if (main4 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("main");
          throw null;
        }
        main4.root.requestFocus();
      }
      return;
    }
    // Reached only when setup is absent. The same rule applies: focus moves only when no view
    // holds it.
    if (this.getCurrentFocus() == null) {
      final ViewGroup viewGroup = this.notSet;
      if (viewGroup == null) {
        Intrinsics.throwUninitializedPropertyAccessException("notSet");
        throw null;
      }
      // Focus the last control of the not-set-up section (its Set Up button)
      viewGroup.getChildAt(viewGroup.getChildCount() - 1).requestFocus();
    }
  }
}
