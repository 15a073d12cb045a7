/*
 * Collects this phone's number and a display name so the MorseHub phone can call this phone to
 * check the number. onCreate builds the form, prefilling the number from TelephonyManager when a
 * phone-number or phone-state permission is held, and the name from the stored setup or the device
 * model. go runs a fixed chain of checks on the pickup state, the number and the call permissions
 * before posting StateTask and CheckNumberTask. onRequestPermissionsResult re-enters go after the
 * single permission prompt. render follows each AppState: it closes the screen when unpaired or
 * without pickup state, and updates the status line, the start button and the Get New Code button.
 */
package cc.raltador.morsehub.viewer;

import app.core.AppState;
import app.core.HubActivity;
import app.core.ButtonStyle;
import app.core.DeviceTask;
import app.core.MessageFormatter;
import app.core.PhoneCallUtil;
import app.core.StateTask;
import app.core.PickupSchedule;
import app.core.PickupSetupAction;
import app.core.PickupSetupCompanion;
import app.core.CheckNumberTask;
import app.core.ScheduleSnapshot;
import app.core.SecureRecordStore;
import app.core.SnapScrollView;
import app.core.Snapshot;
import app.core.SyncSession;
import app.core.TextStyle;
import app.core.ThemeColors;
import app.core.VerticalLayout;
import app.core.ViewFactory;
import app.core.ViewerHub;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import model.SetupInfo;
import kotlin.text.StringsKt;

public final class PickupSetupActivity extends HubActivity {

    public static final PickupSetupCompanion Companion = new PickupSetupCompanion();

    /**
     * Shown in the status line, not as a toast, when the call permissions are still missing after
     * the single prompt, whether from go or from the permission result.
     */
    public static final String PERMS = "Allow Phone, Call Log and Answer Calls in MorseHub Client's app settings, then retry";
    /**
     * Boolean intent extra for permission-only mode: onCreate prompts for missing permissions at
     * once, or finishes if none are missing, and a fully granted result then finishes instead of
     * calling go.
     */
    public static final String EXTRA_PERMS = "perms";

    private EditText number;
    private EditText nameField;
    private Button start;
    private Button newCode;
    private TextView line;
    /**
     * Set before the first permission request, so go prompts at most once per activity instance;
     * later calls with permissions still missing show PERMS instead.
     */
    private boolean asked;

    /**
     * The order of checks matters: no pickup state returns silently, a change in progress or a
     * lockReason is toasted, an unparseable number is reported and focused, and only a valid
     * number reaches the permission steps. For example, a valid number with Phone denied on the
     * first tap triggers the prompt and returns; the result callback calls go again, and with
     * asked now true a still-denied permission shows PERMS.
     */
    public final void go() {
        ScheduleSnapshot state = ViewerHub.getStore().pickup;
        if (state == null) {
            return;
        }
        if (state.changing) {
            toast("Changing on MorseHub phone");
            return;
        }
        String blockReason = state.lockReason;
        if (blockReason != null) {
            toast(blockReason);
            return;
        }
        // Only the null check is used here; CheckNumberTask later receives the raw field text, not
        // the parsed value.
        if (PickupSchedule.parseNumber(number.getText().toString()) == null) {
            say(PickupSchedule.INSTANCE.messageFor("num", "another phone"));
            number.requestFocus();
            return;
        }
        ArrayList<String> missing = PhoneCallUtil.missingPermissions(this);
        if (!missing.isEmpty() && !asked) {
            asked = true;
            requestPermissions(missing.toArray(new String[0]), 7);
            return;
        }
        if (!PhoneCallUtil.hasAllPermissions(this)) {
            say(PERMS);
            return;
        }
        // StateTask is posted only once ViewerHub has an application context, and CheckNumberTask
        // only when a SyncSession exists; with no hub the tap ends here and shows no message.
        if (ViewerHub.appContext != null) {
            ViewerHub.mainHandler.post(new StateTask(2));
        }
        String num = number.getText().toString();
        String name = nameField.getText().toString();
        SyncSession hub = ViewerHub.getHub();
        if (hub != null) {
            ViewerHub.workerHandler.post(new CheckNumberTask(name, num, hub));
        }
    }

    private final void say(String text) {
        line.setText(text);
        line.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        ViewFactory ui = ViewFactory.INSTANCE;
        ThemeColors colors = ViewFactory.getColorScheme(this);
        int pad = ViewFactory.getScreenPadding(this);
        VerticalLayout stack = new VerticalLayout(this);
        stack.setBackgroundColor(colors.canvas);
        stack.setPadding(ViewFactory.dpToPx(this, pad),
                ViewFactory.dpToPx(this, 12),
                ViewFactory.dpToPx(this, pad),
                ViewFactory.dpToPx(this, 24));
        stack.addView(ViewFactory.createColoredLabel(ui, this,
                "MorseHub phone will call this phone to check the number\nDon't answer it",
                TextStyle.BODY, 0, 12));

        stack.addView(ViewFactory.createLabel(this, "This Phone's Number",
                        TextStyle.SUBHEAD, colors.ink2, 600),
                ViewFactory.createLinearParams(ui, 0f, ViewFactory.dpToPx(this, 16),
                        0, 0, 0, 119));
        // own stays null when neither permission is held, when getLine1Number gives null, or when
        // the lookup throws; the number field then starts empty.
        String own = null;
        if (PhoneCallUtil.hasPermission(this, Manifest.permission.READ_PHONE_NUMBERS)
                || PhoneCallUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            try {
                TelephonyManager tm = getSystemService(TelephonyManager.class);
                String p = tm != null ? tm.getLine1Number() : null;
                if (p != null) {
                    own = PickupSchedule.toTenDigits(p);
                }
            } catch (Exception ignored) { }
        }

        number = ViewFactory.createEditText(this, "", own == null ? "" : own);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setContentDescription("This Phone's Number");
        stack.addView(number, ViewFactory.createLinearParams(ui,
                0f, ViewFactory.dpToPx(this, 6), 0, 0, 0, 119));

        stack.addView(ViewFactory.createLabel(this, "Name",
                        TextStyle.SUBHEAD, colors.ink2, 600),
                ViewFactory.createLinearParams(ui, 0f, ViewFactory.dpToPx(this, 14),
                        0, 0, 0, 119));
        // The stored name is reused only when its setup's bid equals this device's bid.
        // Otherwise a name is built from the device model.
        ScheduleSnapshot state = ViewerHub.getStore().pickup;
        String curName = null;
        if (state != null) {
            Snapshot snap = state.snapshot;
            if (snap != null) {
                SetupInfo setup = snap.setup;
                if (setup != null) {
                    String bid = SecureRecordStore.Companion.get(this).getBid();
                    // Only reuse the stored name when it belongs to this device
                    if (!Objects.equals(setup.bid, bid)) {
                        setup = null;
                    }
                    if (setup != null) {
                        curName = setup.name;
                    }
                }
            }
        }
        if (curName == null) {
            // For example, "Viewer on Pixel" becomes "Pixel", cut to 30 characters to match the
            // field's LengthFilter. The generic label becomes "This phone".
            curName = StringsKt.take(
                    StringsKt.removePrefix(Model.INSTANCE.deviceLabel(Build.MODEL), "Viewer on "), 30);
            if (curName.equals("MorseHub Viewer")) {
                curName = "This phone";
            }
        }
        nameField = ViewFactory.createEditText(this, "", curName);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Typed names are capped at 30 characters, the same length the model-based default is cut
        // to.
        nameField.setFilters(new InputFilter.LengthFilter[]{
                new InputFilter.LengthFilter(30)});
        nameField.setContentDescription("Name");
        stack.addView(nameField, ViewFactory.createLinearParams(ui,
                0f, ViewFactory.dpToPx(this, 6), 0, 0, 0, 119));

        start = ViewFactory.createButton(this, "Check This Number",
                ButtonStyle.PRIMARY,
                new PickupSetupAction(this, 0),
                4);
        stack.addView(start, ViewFactory.createLinearParams(ui,
                0f, ViewFactory.dpToPx(this, 16), 0, 0, 0, 119));
        line = ViewFactory.createColoredLabel(ui, this, "", TextStyle.BODY, 0, 12);
        // A polite live region lets screen readers announce each new status from say without
        // moving focus.
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        line.setVisibility(View.GONE);
        stack.addView(line, ViewFactory.createLinearParams(ui,
                0f, ViewFactory.dpToPx(this, 12), 0, 0, 0, 119));
        // Built with DeviceTask.NEW_CODE rather than a PickupSetupAction, and hidden until render
        // sees an expired code.
        newCode = ViewFactory.createButton(this, "Get New Code",
                ButtonStyle.PRIMARY,
                DeviceTask.NEW_CODE,
                4);
        newCode.setVisibility(View.GONE);
        stack.addView(newCode, ViewFactory.createLinearParams(ui,
                0f, ViewFactory.dpToPx(this, 12), 0, 0, 0, 119));

        ViewGroup root = ViewFactory.createPaddedColumn(this, 0);
        root.addView(ViewFactory.createTitleBar(this, "Set Up",
                new PickupSetupAction(this, 1)));
        SnapScrollView scroll = new SnapScrollView(this);
        scroll.setBackgroundColor(colors.canvas);
        scroll.addView(stack);
        root.addView(scroll, ViewFactory.createLinearParams(ui, 1f, 0, 0, 0, 0, 121));
        setContentView(root);
        number.requestFocus();

        // In permission-only mode the form is still built. The screen finishes at once when
        // nothing is missing; a denial leaves it open showing PERMS.
        if (getIntent().getBooleanExtra(EXTRA_PERMS, false)) {
            ArrayList<String> missing = PhoneCallUtil.missingPermissions(this);
            if (!missing.isEmpty()) {
                asked = true;
                requestPermissions(missing.toArray(new String[0]), 7);
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consume the call key
        return keyCode == KeyEvent.KEYCODE_CALL ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * The request code and the result arrays are ignored; only the current hasAllPermissions
     * result decides. When all are granted in permission-only mode, it posts StateTask and
     * finishes. Otherwise it reruns go, which cannot prompt again because asked is already true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!PhoneCallUtil.hasAllPermissions(this)) {
            say(PERMS);
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_PERMS, false)) {
            if (ViewerHub.appContext != null) {
                ViewerHub.mainHandler.post(new StateTask(2));
            }
            finish();
        } else {
            go();
        }
    }

    @Override
    public void render(AppState s) {
        // Unpairing closes the screen even before its views exist, because this check runs ahead
        // of the null-view check.
        if (!paired()) {
            finish();
            return;
        }
        // Views are not built yet
        if (line == null) {
            return;
        }
        ScheduleSnapshot state = s.pickup;
        if (state == null) {
            finish();
            return;
        }
        // An empty status leaves the previous message showing, because say runs only for non-empty
        // text.
        String message = state.status;
        if (message.length() > 0) {
            say(message);
        }
        // Dimming changes only the alpha and does not disable the button; go separately refuses
        // with a toast while state.changing is set.
        start.setAlpha(state.changing ? 0.45f : 1.0f);
        boolean showNewCode = state.codeExpired;
        // Focus moves to Get New Code only on the render where the button goes from hidden to
        // visible, so later renders with the code still expired leave focus where the user put it.
        boolean focusNewCode = showNewCode && newCode.getVisibility() != View.VISIBLE;
        newCode.setVisibility(showNewCode ? View.VISIBLE : View.GONE);
        if (focusNewCode) {
            newCode.requestFocus();
        }
    }

}
